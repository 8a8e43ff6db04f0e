/*
 * Shows a debug list of the device's calendar alerts. loadReminders queries the calendar
 * provider's alert table, newest event first, and turns each row into a ReminderAlert in the
 * shared reminders list. changeAppearance then builds a ReminderAdapter over that same list
 * object. The adapter's count and rows read the list back through getReminders. Each row shows the
 * alert id and title, the event id, the formatted alarm time and a readable state label. Loading
 * runs only once, in onCreate.
 */
package info.selmevia.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.PermissionChecker;

import info.selmevia.calendar.alerts.AlertsQuery;

import java.util.ArrayList;
import java.util.List;

public class ReminderViewerActivity extends AppCompatActivity {

    /**
     * A SQL selection matching any of three alert states. Its three placeholders line up with the
     * three entries of selectionArgs, in order.
     */
    public static final String selectionClause = "(state=? OR state=? OR state=?)";

    public static final String[] selectionArgs = new String[]{Integer.toString(CalendarContract.CalendarAlerts.STATE_FIRED),
            Integer.toString(CalendarContract.CalendarAlerts.STATE_SCHEDULED),
            Integer.toString(CalendarContract.CalendarAlerts.STATE_DISMISSED)};

    public ListView listView;
    public ReminderAdapter adapter;
    public View emptyView;

    public List<ReminderAlert> reminders = new ArrayList<>();

    /**
     * Returns the live list, not a copy. The adapter and its rows read the same list that
     * loadReminders fills.
     */
    public static List getReminders(ReminderViewerActivity activity) {
        return activity.reminders;
    }

    private void changeAppearance() {
        setContentView(R.layout.activity_reminder_viewer);
        listView = (ListView) findViewById(R.id.lvReminder);

        adapter = new ReminderAdapter(this, R.layout.reminder_list_row);
        listView.setAdapter(adapter);
    }

    public final void loadReminders() {

        reminders.clear();
        // Without calendar read permission the list stays empty after the clear above, and the
        // screen shows no rows.
        int permissionCheck = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            long now = System.currentTimeMillis();

            ContentResolver resolver = getContentResolver();

            Log.d("calendar", "### MainActivity updateAlertNotification with calendar write permission...");
            // Columns are read by index from AlertsQuery.PROJECTION. Sorting by begin, then end,
            // both descending, puts the latest events first.
            final Cursor cursor = resolver.query(CalendarContract.CalendarAlerts.CONTENT_URI, AlertsQuery.PROJECTION, null, null,
                            CalendarContract.CalendarAlerts.BEGIN + " DESC, " + CalendarContract.CalendarAlerts.END + " DESC");

            if (cursor == null) {
                Log.d("calendar", "### MainActivity updateAlertNotification, with permission, alert cursor is NULL ...");
                // A null cursor also leaves the list empty.
                return;
            } else
                Log.d("calendar", "### MainActivity updateAlertNotification, with permission, alert cursor is NOT null ...");

            while (cursor.moveToNext()) {
                final long alertId = cursor.getLong(0);
                final long eventId = cursor.getLong(1);
                int methodType = cursor.getInt(8);

                String title = cursor.getString(3);
                String desc = cursor.getString(11);
                String timeZone = cursor.getString(4);
                int allDay = cursor.getInt(5);
                long start = cursor.getLong(9);
                long end = cursor.getLong(10);
                final Uri alertUri = ContentUris.withAppendedId(CalendarContract.CalendarAlerts.CONTENT_URI, alertId);
                final long alarmTime = cursor.getLong(7);
                int rrule = 0;
                int repeatingAlarm = 0;

                // Reading these two columns is wrapped so that a failure only prints the error.
                // The alert is still added below.
                try {
                    rrule = cursor.getInt(12);
                    // The column at index 14 is read only when the value at index 12 is 0.
                    if (rrule == 0)
                        repeatingAlarm = cursor.getInt(14);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                int State = cursor.getInt(2);

                int state = cursor.getInt(6);

                // Only the event id, alert id, alarm time, title and the state from column 6 are
                // kept for display.
                ReminderAlert item = new ReminderAlert();
                item.eventId = eventId;
                item.alertId = alertId;
                item.alarmTime = alarmTime;
                item.title = title;
                item.state = state;

                reminders.add(item);

            }
            cursor.close();
        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Reminder Debug");

        // Filling the list before changeAppearance means the adapter already has rows when the
        // list view is first laid out.
        loadReminders();
        changeAppearance();
    }

    /**
     * Caches the four text views of one row. getView stores it in the row's tag so recycled rows
     * skip the view lookups.
     */
    public static class ReminderRowHolder {
        public final TextView titleView;
        public final TextView stateView;
        public final TextView alarmTimeView;
        public final TextView eventIdView;

        public ReminderRowHolder(View row) {
            titleView = (TextView) row.findViewById(
                    R.id.tvTitle);
            stateView = (TextView) row.findViewById(
                    R.id.tvState);
            alarmTimeView = (TextView) row.findViewById(
                    R.id.tvAlarmTime);
            eventIdView = (TextView) row.findViewById(
                    R.id.tvEventID);
        }
    }

    public class ReminderAdapter extends ArrayAdapter<ReminderAlert> {

        public Context context;
        public int layoutResourceId;


        public ReminderAdapter(Context context, int layoutResourceId) {
            // The adapter is given the activity's reminders list itself as its backing data.
            super(context, layoutResourceId, getReminders(ReminderViewerActivity.this));

            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }


        /**
         * Maps a calendar alert state to a label. For example, STATE_FIRED gives "Fired", and any
         * state other than the three listed gives "-".
         */
        public final String stateLabel(int state) {
            if (state == CalendarContract.CalendarAlerts.STATE_FIRED) {
                return "Fired";
            } else if (state == CalendarContract.CalendarAlerts.STATE_SCHEDULED) {
                return "Scheduled";
            } else if (state == CalendarContract.CalendarAlerts.STATE_DISMISSED) {
                return "Dismissed";
            } else {
                return "-";
            }
        }

        /**
         * Formats milliseconds since the epoch as an abbreviated date together with the time of
         * day.
         */
        public final String formatAlarmTime(long ms) {
            return DateUtils.formatDateTime(context, ms,
                    DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL
                            | DateUtils.FORMAT_SHOW_TIME);
        }

        @Override
        public int getCount() {
            // Counts from the shared list read directly, returning 0 if getReminders yields null.
            return getReminders(ReminderViewerActivity.this) == null ? 0 : reminders.size();
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {


            View row = convertView;
            ReminderRowHolder holder = null;

            // A fresh row gets its view holder attached as a tag. A recycled row reuses the holder
            // it already carries.
            if (row == null) {
                row = View.inflate(getContext(), layoutResourceId, null);

                holder = new ReminderRowHolder(row);
                row.setTag(holder);
            } else {
                holder = (ReminderRowHolder) row.getTag();
            }

            // Takes the item from the shared list by position rather than from the adapter's own
            // lookup.
            ReminderAlert reminder = (ReminderAlert) getReminders(ReminderViewerActivity.this).get(position);
            holder.titleView.setText("(" + reminder.alertId + ")" + reminder.title);
            holder.eventIdView.setText("" + reminder.eventId);
            holder.alarmTimeView.setText(formatAlarmTime(reminder.alarmTime));
            holder.stateView.setText(stateLabel(reminder.state));

            return row;
        }
    }

}
