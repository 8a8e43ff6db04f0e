/*
 * Shows a transparent screen with a slider dialog for changing the percentage of one item in a
 * widget's point list. onCreate reads appWidgetId and position from the intent and loads the
 * widget's DayInfo. It parses that DayInfo's weekday string into points and passes the indexed
 * item to showEditDialog. Confirming writes the slider value into that item. saveAndRefresh then
 * renumbers the list, serializes it back into the DayInfo, stores it and asks PointWidget to
 * redraw. Every way out of the dialog, and any pause, ends the activity.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class PointUpdateProgressActivity extends Activity {

	public TodoDatabaseHelper database;
	public Context context = this;

	public int appWidgetId = -1;

	public DayInfo widgetConfig = null;

	/**
	 * Replaced in onCreate by the parsed list. The item handed to showEditDialog is an element of
	 * this list, so editing that item changes what saveAndRefresh serializes.
	 */
	public ArrayList<ItemState> points = new ArrayList<>();


	public PointUpdateProgressActivity() {
		this.database = new TodoDatabaseHelper(this);
	}

	/**
	 * Rewrites each point's count to its list index, so the counts run 0..size-1 in list order
	 * before the list goes to PointActivity.updatePoints.
	 */
	public final void renumberPoints() {
		for (int i = 0; i != this.points.size(); i++) {
			this.points.get(i).count = i;
		}

		PointActivity.updatePoints(this.points);
	}

	public void saveAndRefresh() {
		renumberPoints();
		String points = CalendarUtils.pointsToString(this.points);
		// A null or empty serialization skips both the database write and the widget redraw.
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

		View v = LayoutInflater.from(context).inflate(R.layout.seekbar_dialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(v);
		final TextView lblPercent = (TextView) v.findViewById(R.id.lblPercent);
		EditText txtTitle = (EditText) v.findViewById(R.id.txtTitle);
		final SeekBar seekbar = (SeekBar) v.findViewById(R.id.seekbar);
		int percentage = item.position;
		// The progress is set before the listener is attached, so the label is filled in
		// explicitly below rather than by onProgressChanged.
		seekbar.setProgress(percentage);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				lblPercent.setText(String.valueOf(progress) + "%");
			}
		});
		lblPercent.setText(String.valueOf(seekbar.getProgress()) + "%");


		alertDialogBuilder.setCancelable(true).setPositiveButton(context.getText(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				// Without a DayInfo the item is left as it was, but saveAndRefresh still runs.
				if (widgetConfig != null) {
					item.position = seekbar.getProgress();
					item.selected = true;
					// Any value other than 100 clears hasAlarm. For example, 60 leaves the item
					// selected with hasAlarm false, while 100 keeps hasAlarm as it was.
					if (item.position != 100) {
						item.hasAlarm = false;
					}
				}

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
		// Fires for back presses, outside taps and button clicks alike, so leaving the dialog in
		// any way ends the transparent activity.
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

		setContentView(R.layout.activity_transparent_point_progress);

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
				// position indexes the parsed list. A position past its end, from a widget row not yet
				// redrawn, closes the activity.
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
		// Leaving the foreground closes the activity, so it does not stay behind other screens.
		if (!isFinishing()) {
			finish();
		}
	}

}
