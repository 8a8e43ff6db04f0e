/*
 * Edits one Point widget's to-do list. onResume loads the list and registers the screen in
 * current; onPause saves and unregisters it, so updatePoints only reaches a resumed screen. Every
 * change (adding, ticking, opening an editor, pausing) goes through save. save renumbers the
 * items, writes the name and items back to the same row and redraws the Point widgets. The adapter
 * reads points directly, so replacing or changing that list and notifying the adapter is all a
 * redraw needs.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The to-do list of one Point widget (extra "id" = widget id; "mode" "add" puts the cursor in the
 * new-item field). The list is the todo row whose widgetId is the widget id: its title
 * (DayInfo.lunarDate) names the list and its content (DayInfo.weekday) holds the items. Ticking
 * saves at once; a tap on an item renames it (PointUpdateTitleActivity) and a long tap sets its
 * progress (PointUpdateProgressActivity).
 */
public class PointActivity extends AppCompatActivity {

    /** The screen on show, so that updatePoints can redraw it. */
    public static PointActivity current;

    public TodoDatabaseHelper database;
    /**
     * null until the first loadList; save does nothing while it is null.
     */
    public DayInfo list;
    /**
     * -1 when the intent carries no "id".
     */
    public int appWidgetId = -1;
    /**
     * Parsed from list.weekday on each load and written back by save.
     */
    public ArrayList<ItemState> points = new ArrayList<>();
    public EditText listNameEdit;
    public EditText newPointEdit;
    public ListView listView;
    public PointAdapter adapter;

    /**
     * Called with the list as just changed elsewhere (a widget row renamed, ticked or given a
     * progress); the open screen shows it.
     */
    public static void updatePoints(ArrayList<ItemState> changed) {
        // current is read once, so the posted runnable still works on this screen if onPause
        // clears the field meanwhile.
        final PointActivity activity = current;
        if (activity != null) {
            // The copy keeps later changes to the caller's list out of this screen.
            final ArrayList<ItemState> copy = new ArrayList<>(changed);
            // Posted to the UI thread because the caller may run on another thread and the adapter
            // must be changed on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.points = copy;
                    activity.adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);
        setTitle(R.string.point_widget_name_short);
        CalendarUtils.styleActionBar(getSupportActionBar());
        database = new TodoDatabaseHelper(this);
        appWidgetId = getIntent().getIntExtra("id", -1);

        listNameEdit = findViewById(R.id.txtListName);
        newPointEdit = findViewById(R.id.txtNewPoint);
        listView = findViewById(R.id.lvPoints);
        // Shown in place of the list while points is empty.
        listView.setEmptyView(findViewById(R.id.emptyView));
        adapter = new PointAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEditor(PointUpdateTitleActivity.class, position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                openEditor(PointUpdateProgressActivity.class, position);
                return true;
            }
        });
        ((Button) findViewById(R.id.btnAddPoint)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPoint(newPointEdit.getText().toString());
            }
        });

        if ("add".equals(getIntent().getStringExtra("mode"))) {
            newPointEdit.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(newPointEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration and loading happen on every resume, so a return from an editor activity
        // shows what that editor saved.
        current = this;
        loadList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves before unregistering. The list name is only written by save, so leaving the screen
        // is what stores an edited name.
        save();
        current = null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Reads the widget's list, creating an empty one the first time the widget is opened. */
    public final void loadList() {
        list = database.getTodoByWidgetId(appWidgetId);
        if (list == null) {
            // Inserts a blank row carrying the widget id as text, then reads it back so list is
            // the stored row that later updates match.
            database.insertTodo(new DayInfo(0, "", String.valueOf(appWidgetId), "", "", "", "", ""));
            list = database.getTodoByWidgetId(appWidgetId);
        }
        listNameEdit.setText(list.lunarDate);
        points = CalendarUtils.stringToPoints(list.weekday);
        adapter.notifyDataSetChanged();
    }

    /** A blank text adds nothing. */
    public final void addPoint(String text) {
        // Whitespace-only text is rejected; other text is kept untrimmed.
        if (text.trim().equals("")) {
            return;
        }
        ItemState point = new ItemState();
        point.text = text;
        points.add(point);
        newPointEdit.setText("");
        save();
        adapter.notifyDataSetChanged();
    }

    public final void toggle(int position) {
        ItemState point = points.get(position);
        // hasAlarm is the flag the row's checkbox shows as done.
        point.hasAlarm = !point.hasAlarm;
        save();
        adapter.notifyDataSetChanged();
    }

    /** Writes the list name and the items (renumbered in list order) and redraws the widgets. */
    public final void save() {
        if (list == null) {
            return;
        }
        // Each item's count is rewritten to its index, e.g. after an add the new item gets size -
        // 1, so the stored numbering follows list order.
        for (int i = 0; i != points.size(); i++) {
            points.get(i).count = i;
        }
        list.lunarDate = listNameEdit.getText().toString();
        list.weekday = CalendarUtils.pointsToString(points);
        database.updateTodo(list);
        // Redraws the widgets from what was just stored.
        PointWidget.updateWidgets(this, true);
    }

    public final void openEditor(Class<?> editor, int position) {
        // Saves first so the editor reads the list as shown here and position indexes the same
        // item.
        save();
        Intent intent = new Intent(this, editor);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    /**
     * getCount and getItem are overridden to read points, so the ArrayAdapter's own item list
     * stays empty and unused.
     */
    public class PointAdapter extends ArrayAdapter<ItemState> {
        public PointAdapter(Context context) {
            super(context, R.layout.point_list_row);
        }

        @Override
        public int getCount() {
            return points.size();
        }

        @Override
        public ItemState getItem(int position) {
            return points.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.point_list_row, parent, false);
            ItemState point = points.get(position);
            CheckBox done = row.findViewById(R.id.cbDone);
            // Checked when ticked or when the progress has reached 100.
            done.setChecked(point.hasAlarm || point.position == 100);
            // The listener is set again on every bind because rows are recycled; the final
            // position ties it to the item shown now.
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(position);
                }
            });
            ((TextView) row.findViewById(R.id.title)).setText(point.text);
            TextView percent = row.findViewById(R.id.tvPercent);
            percent.setText(point.position + "%");
            // The percentage only shows for items whose selected flag is set.
            percent.setVisibility(point.selected ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}
