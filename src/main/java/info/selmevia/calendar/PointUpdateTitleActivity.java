/*
 * Shows a transparent screen with a text dialog for renaming one item in a widget's point list.
 * onCreate reads appWidgetId and position from the intent and loads the widget's DayInfo. It
 * parses the weekday string into points and passes the indexed item to showEditDialog. A
 * confirmed, non-blank title is written into that item. saveAndRefresh then renumbers the list,
 * serializes it into the DayInfo, stores it and asks PointWidget to redraw. Buttons, dismissal and
 * pausing all end the activity.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class PointUpdateTitleActivity extends AppCompatActivity {

    public TodoDatabaseHelper database;
    public Context context = this;

    public int appWidgetId = -1;

    public DayInfo widgetConfig = null;

    /**
     * Replaced in onCreate by the parsed list. The edited item is one of its elements, so changing
     * item.text changes what saveAndRefresh writes.
     */
    public ArrayList<ItemState> points = new ArrayList<>();


    public PointUpdateTitleActivity() {
        this.database = new TodoDatabaseHelper(this);
    }

    /**
     * Sets each point's count to its list index, for example three points get 0, 1 and 2, before
     * passing the list to PointActivity.updatePoints.
     */
    private void renumberPoints() {
        for (int i = 0; i != this.points.size(); i++) {
            this.points.get(i).count = i;
        }

        PointActivity.updatePoints(this.points);
    }

    public void saveAndRefresh() {
        renumberPoints();
        String points = CalendarUtils.pointsToString(this.points);
        // A null or empty serialization skips both the save and the widget redraw.
        if (points != null && !points.equals("")) {
            saveToWidget(points);
            PointWidget.updateWidgets(this, true);
        }
    }

    public final void saveToWidget(String points) {
        // Either sentinel id, or a missing DayInfo, leaves the database untouched.
        if (appWidgetId == -1 || appWidgetId == -999) return;

        if (widgetConfig != null) {
            widgetConfig.setWeekday(points);
            database.updateTodo(widgetConfig);
        }
    }

    public void showEditDialog(final ItemState item) {
        if (item == null) {
            return;
        }

        View v = LayoutInflater.from(context).inflate(R.layout.input_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(v);
        final EditText editText = (EditText) v.findViewById(R.id.txtTitle);
        TextView lblTiltle = (TextView) v.findViewById(R.id.caption);
        lblTiltle.setText(context.getString(R.string.title));

        editText.setText(item.text);
        // Places the cursor after the existing text so that typing appends to it.
        editText.setSelection(editText.getText().length());

        alertDialogBuilder.setCancelable(true).setPositiveButton(context.getText(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                String title = editText.getText().toString();

                // A blank or whitespace-only title returns without saving. The dialog still
                // closes, because builder buttons dismiss it, and the dismiss listener then
                // finishes the activity.
                if (item == null || title.trim().equals("")) return;

                // The untrimmed text is stored, so leading and trailing spaces are kept.
                item.text = title;
                saveAndRefresh();

                finish();
            }
        }).setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Runs on every kind of dismissal, including button clicks, so the activity never outlives
        // its dialog.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        alertDialog.show();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out_effect);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        CalendarUtils.prepareWindow(getWindow());

        setContentView(R.layout.activity_transparent_point_title);

        if (getIntent() != null) {
            appWidgetId = getIntent().getIntExtra("appWidgetId", -1);
            int position = getIntent().getIntExtra("position", -1);
            // A missing extra returns here without showing a dialog or calling finish.
            if (position == -1 || appWidgetId == -1) {
                return;
            }

            widgetConfig = database.getTodoByWidgetId(appWidgetId);
            if (widgetConfig != null) {
                points = CalendarUtils.stringToPoints(widgetConfig.weekday);
                // A position beyond the parsed list's size closes the activity.
                if (position >= points.size()) {
                    finish();
                    return;
                }
                ItemState ps = points.get(position);
                showEditDialog(ps);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground closes the activity rather than keeping it in the background.
        if (!isFinishing()) {
            finish();
        }
    }

}
