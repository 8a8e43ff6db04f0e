/*
 * Shows stored log rows in a list and reloads them from LogDbHelper on create, on refresh and
 * after clearing. Menu actions scroll to the end or run AlertReceiver.handleProviderChange.
 * loadLogEntries replaces the logEntries list and notifies the adapter. LogAdapter reads that
 * field through the activity on each count and row request, so the list follows every reload. A
 * row with the same date as the row above shows only its time, and each row is tinted by its
 * source code.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import info.selmevia.calendar.alerts.AlertReceiver;

import java.util.ArrayList;
import java.util.List;

public class LogActivity extends AppCompatActivity {

    public ListView logList;
    public View rootView;
    public LogAdapter logAdapter;
    /**
     * Replaced, not cleared, on each load, so the adapter reads this field through the activity
     * instead of keeping the list it was built with.
     */
    public List<LogEntry> logEntries = new ArrayList<>();
    public TextView emptyView;

    private void changeAppearance() {
        this.setupViews();
    }

    /**
     * Holds the row's child views in the row's tag so recycled rows skip repeated findViewById
     * lookups.
     */
    public static class LogViewHolder {

        public TextView dateView;
        public TextView typeView;
        public TextView tagView;
        public TextView messageView;
        public View separatorView;
        public LinearLayout holderView;

        public LogViewHolder(View rowView) {
            this.dateView = (TextView) rowView.findViewById(R.id.tvDate);

            this.typeView = (TextView) rowView.findViewById(R.id.tvType);
            this.tagView = (TextView) rowView.findViewById(R.id.tvTag);
            this.messageView = (TextView) rowView.findViewById(R.id.tvMessage);

            this.separatorView = rowView.findViewById(R.id.separator);
            this.holderView = (LinearLayout) rowView.findViewById(R.id.holder);
        }
    }

    public class LogAdapter extends ArrayAdapter<LogEntry> {
        public Context context;
        public int layoutResourceId;

        public LogAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, LogActivity.getLogEntries(LogActivity.this));
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        /**
         * Counts the current logEntries field, not the list given to the ArrayAdapter constructor,
         * because loadLogEntries swaps in a new list object.
         */
        @Override
        public int getCount() {
            if (LogActivity.getLogEntries(LogActivity.this) == null)
                return 0;
            return LogActivity.this.logEntries.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            LogViewHolder holder = null;

            // reuse views
            if (rowView == null) {
                // Inflated without a parent. The holder is stored as the tag so the else branch
                // can get it back for recycled rows.
                rowView = View.inflate(this.getContext(), this.layoutResourceId, null);

                // configure view holder
                holder = new LogViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (LogViewHolder) rowView.getTag();
            }

            LogEntry item = (LogEntry) LogActivity.getLogEntries(LogActivity.this).get(position);
            // Strips the "2018-" prefix from the entry's own startText in place, so the change
            // stays on the entry for later binds.
            item.startText = item.startText.replace("2018-", "");

            // s[0] is the text before the first space and s[1] the text after it; only the first
            // part is compared with the previous entry.
            String[] s = item.startText.split(" ");

            // Date
            if (position > 0 &&
                    LogActivity.this.logEntries.get(position - 1).startText.split(" ")[0]
                            .equals(s[0])) {
                // Same date as the row above, e.g. "05-10 12:00" after "05-10 09:30": only "12:00"
                // is shown and the separator takes one color. The first row and each change of
                // date show the full text and the other color.
                holder.dateView.setText(s[1]);
                holder.separatorView.setBackgroundColor(Color.parseColor("#cccccc"));
            } else {
                holder.separatorView.setBackgroundColor(Color.parseColor("#ff2200"));
                holder.dateView.setText(item.startText);
            }

            // Reset on every bind because a recycled row may still carry the bold red style set
            // for EVENT_REMINDER messages.
            holder.messageView.setTypeface(null, Typeface.NORMAL);
            holder.messageView.setTextColor(Color.BLACK);

            // item.code picks the row background and type typeface. Unknown codes get a
            // transparent background unless the label is the ServiceHandler handleMessage one.
            if (item.code.equals("MainActivity")) {
                holder.typeView.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.holderView.setBackgroundColor(Color.parseColor("#F48FB1"));
            } else if (item.code.equals("Application")) {
                holder.typeView.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.holderView.setBackgroundColor(Color.parseColor("#FFD600"));
            } else if (item.code.equals("AlertReceiver")) {
                holder.typeView.setTypeface(null, Typeface.NORMAL);
                holder.holderView.setBackgroundColor(Color.parseColor("#FFFDE7"));

                if (item.endText.contains("EVENT_REMINDER")) {
                    holder.messageView.setTypeface(null, Typeface.BOLD);
                    holder.messageView.setTextColor(Color.RED);
                }
            } else if (item.code.equals("CalendarService")) {
                holder.typeView.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.holderView.setBackgroundColor(Color.parseColor("#B2FF59"));
            } else if (item.code.equals("WakeupDozeReceiver")) {
                holder.typeView.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.holderView.setBackgroundColor(Color.parseColor("#e1c4ff"));
            } else {
                holder.typeView.setTypeface(null, Typeface.NORMAL);
                holder.holderView.setBackgroundColor(Color.TRANSPARENT);

                if (item.label.equals("ServiceHandler->handleMessage")) {
                    holder.holderView.setBackgroundColor(Color.parseColor("#18FFFF"));
                }
            }

            holder.tagView.setText(item.label);
            holder.typeView.setText(item.code);
            holder.messageView.setText(item.endText);

            return rowView;
        }
    }

    /**
     * Clears the log table, then reloads so the adapter shows the empty list and its emptyView.
     */
    public final void clearLog() {
        LogDbHelper logHelper = new LogDbHelper(this);
        logHelper.clearLogs();
        logHelper.close();
        loadLogEntries();
    }

    /**
     * Entries are loaded before the adapter exists, so that load skips its notify. setContentView
     * must have run first for the findViewById calls.
     */
    public final void setupViews() {
        loadLogEntries();

        emptyView = (TextView)findViewById(R.id.emptyView);

        logList = (ListView)findViewById(R.id.lvLog);
        logList.setEmptyView(emptyView);
        logAdapter = new LogAdapter(this, R.layout.log_list_row);
        logList.setAdapter(logAdapter);

        if (logAdapter != null)
            logAdapter.notifyDataSetChanged();
    }

    public final void resetAlerts() {
        AlertReceiver.handleProviderChange(this);
    }

    public final void refreshLogList() {
        loadLogEntries();
    }

    /**
     * Opens a helper for each call and closes it after reading. It notifies only once the adapter
     * has been created.
     */
    public final void loadLogEntries() {
        LogDbHelper logHelper = new LogDbHelper(this);
        logEntries = logHelper.getAllLogs();
        logHelper.close();
        if (logAdapter != null)
            logAdapter.notifyDataSetChanged();
    }

    public static List getLogEntries(LogActivity activity) {
        return activity.logEntries;
    }

    /**
     * Posted to the list's queue so the selection is applied after pending layout. It selects the
     * index getCount - 1.
     */
    public final void scrollToBottom() {
        logList.post(new Runnable() {
            @Override
            public void run() {
                if (getLogList(LogActivity.this) != null && logAdapter != null)
                    logList.setSelection(logAdapter.getCount() - 1);
            }
        });
    }

    public static ListView getLogList(LogActivity activity) {
        return activity.logList;
    }

    public static LogAdapter getLogAdapter(LogActivity activity) {
        return activity.logAdapter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        this.setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.log_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_scroll_bottom) {
            scrollToBottom();
        } else if (id == R.id.action_provider_change) {
            AlertReceiver.handleProviderChange(this);
        } else if (id == R.id.action_clear_log) {
            clearLog();
        } else if (id == R.id.action_refresh_log) {
            loadLogEntries();
        }

        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }


}
