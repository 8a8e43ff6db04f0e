/*
 * Shows diary records in a list, chosen by a mode and a day, month and year. newInstance packs
 * these into the arguments and onCreate reads them back. onCreateView stores the activity in the
 * static hostContext, loads the patterns, queries DiaryDatabase for the range and then binds
 * DiaryListAdapter. The adapter needs both the loaded list and hostContext, so this order matters.
 * refresh later swaps in every diary. Each row parses its record's source into a date to fill its
 * texts and colour its weekday icon.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DiaryListFragment extends Fragment {

    // data
    public List<DataRecord> entries;

    /**
     * Reused by getView for each row's weekday lookup instead of allocating a Calendar per row.
     */
    public Calendar calendar = Calendar.getInstance();
    public String timePattern = "";
    public String dayPattern = "";
    /**
     * Built from timePattern on the first formatDate call and kept afterwards. A later change to
     * timePattern therefore does not affect it.
     */
    public java.text.SimpleDateFormat dateFormat;
    public SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());

    // ui
    public static Context hostContext;
    public View rootView;
    public ListView listView;
    public View emptyView;
    public DiaryListAdapter adapter;

    // data
    public DiaryDatabase database;

    // 0 - per Day
    // 1 - per week
    // 2 - per month
    // 4 - all
    public int mode = 0;

    public int queryId = 0;
    public int day = 0;
    /**
     * month is 1-based as passed to newInstance; loadEntries subtracts one for Calendar's
     * zero-based months.
     */
    public int month = 0;
    public int year = 0;

    // prefs
    public SharedPreferences prefs;

    /**
     * Must run after loadEntries, because the adapter wraps that list. The empty view shows
     * whenever getCount is 0, including when entries stayed null.
     */
    private void initListView(){
        listView = (ListView)rootView.findViewById(R.id.lvDiary);
        emptyView = rootView.findViewById(R.id.emptyView);
        listView.setEmptyView(emptyView);

        adapter = new DiaryListAdapter(hostContext,0,0, entries);
        listView.setAdapter(adapter);
    }

    private void loadSettings(){
        timePattern = getTimeFormatPattern();
        dayPattern = CalendarUtils.getDayPattern();
    }

    /**
     * "HH:mm" wins whenever CalendarService.is24Hour is set, whatever the language. Otherwise
     * 14:05 shows as "2:05 PM" with "h:mm a", or with the marker first under the Chinese pattern.
     */
    public final String getTimeFormatPattern(){
        String result = Settings.isChinese ? "a h:mm": "h:mm a";
        result = CalendarService.is24Hour ? "HH:mm":result;
        return result;
    }

    /**
     * onCreate reads every value from these arguments, so create the fragment through this method;
     * otherwise getArguments returns null.
     */
    public static DiaryListFragment newInstance(int mode, int queryID, int day, int month, int year) {
        DiaryListFragment f = new DiaryListFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putInt("day", day);
        args.putInt("month",month);
        args.putInt("year",year);
        args.putInt("queryID", queryID);

        f.setArguments(args);
        return f;
    }


    /**
     * Each call opens a new DiaryDatabase. Modes other than 0, 1, 2 and 4 assign nothing, which
     * leaves entries null on the first load.
     */
    private void loadEntries(){
        database = new DiaryDatabase(hostContext);
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        if(this.mode == 4){
            entries = database.getAllDiaries();
            // we will display e.g. 11, 10, 9, 8 .... (the other modes come newest first already)
            Collections.reverse(entries);
        }else if(this.mode == 0){// day
            // Day mode sets start to the given date at 00:00:00; milliseconds keep their current
            // value. end is a copy of start, so both bounds are the same instant.
            start.set(Calendar.DATE, this.day);
            start.set(Calendar.MONTH, this.month - 1);
            start.set(Calendar.YEAR, this.year);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            end.setTime(start.getTime());
            entries = database.getDiariesBetween(start, end);
        }else if(this.mode == 1){// weekly
            start.set(Calendar.DATE, this.day);
            start.set(Calendar.MONTH, this.month - 1);
            start.set(Calendar.YEAR, this.year);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);

            Calendar origin = Calendar.getInstance();
            origin.setTime(start.getTime());

            // Setting DAY_OF_WEEK moves within the week as the calendar's locale defines it, so
            // the result can land after the given day. For example, with Monday chosen in a
            // Sunday-first locale, a Sunday moves to the next day, and the check below steps back
            // seven days. Other index values leave start on the given day.
            int weekStartIndex = Settings.weekStartIndex;
            if(weekStartIndex == 0) {
                start.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            }else if(weekStartIndex == 1){
                start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            }

            if(start.after(origin)){
                start.add(Calendar.DATE, -7);
            }

            // end is start plus six days, so the window covers seven calendar days, such as Monday
            // to Sunday.
            end.setTime(start.getTime());
            end.add(Calendar.DATE,6);


            entries = database.getDiariesBetween(start, end);
        }else if(this.mode == 2){//monthly
            start.set(Calendar.DATE, this.day);
            start.set(Calendar.MONTH, this.month - 1);
            start.set(Calendar.YEAR, this.year);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            // Day is forced to 1 last, so the day argument only picks the month.
            start.set(Calendar.DATE,1);

            end.setTime(start.getTime());
            // Adds the month length minus one. In a 30-day month, day 1 plus 29 gives day 30 at
            // 00:00.
            end.add(Calendar.DATE,end.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);

            entries = database.getDiariesBetween(start, end);
        }


    }
    /**
     * Loaded once per fragment instance; later calls keep the same preferences.
     */
    private void initPrefs(){
        if(prefs == null){
            prefs = PreferenceManager.getDefaultSharedPreferences(hostContext);
        }

    }

    /**
     * Does nothing until onCreateView has built the adapter. It then reloads every diary, reversed
     * as in mode 4, whatever mode the fragment was created with.
     */
    public void refresh(){
        if(adapter != null){
            if(database == null){
                database = new DiaryDatabase(hostContext);
            }
            entries = database.getAllDiaries();
            Collections.reverse(entries);

            adapter.setEntries(entries);
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys missing from the arguments read as 0, which selects day mode.
        mode = getArguments().getInt("mode");
        day = getArguments().getInt("day");
        month = getArguments().getInt("month");
        year = getArguments().getInt("year");
        queryId = getArguments().getInt("queryID");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){

        // hostContext is static and shared by every instance. loadEntries and the adapter use it,
        // so it is set before they run.
        hostContext = this.getActivity();
        rootView = inflater.inflate(R.layout.fragment_diarylist, container, false);


        loadSettings();
        loadEntries();
        initListView();
        initPrefs();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared context only if it still points to this activity, so a newer instance
        // that replaced it keeps its own.
        if (hostContext == getActivity()) {
            hostContext = null;
        }
    }
    /**
     * Caches a row's child views. getView stores the holder as the row tag, so recycled rows skip
     * the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView contentText;
        public TextView timeText;
        public TextView dateText;
        public TextView weekText;
        public TextView dayText;
        public RelativeLayout iconLayout;
        public LinearLayout contentLayout;

        public ViewHolder(View v) {
            contentText = v.findViewById(R.id.txtContent);
            timeText = v.findViewById(R.id.txtTime);
            dateText = v.findViewById(R.id.txtDate);
            weekText = v.findViewById(R.id.tvIconWeek);
            dayText = v.findViewById(R.id.tvIconDay);
            iconLayout = v.findViewById(R.id.iconLayout);
            contentLayout = v.findViewById(R.id.contentLayout);

        }
    }

    /**
     * Reads rows from its own entries field, which setEntries replaces. getCount returns 0 when
     * that field is null.
     */
    public class DiaryListAdapter extends ArrayAdapter<DataRecord> {
        public int layoutResourceId;
        public Context context;
        public List<DataRecord> entries;

        public void setEntries(List<DataRecord> entries) {
            this.entries = entries;
        }

        /**
         * Fills the row's date text. It uses the Chinese format when Chinese is set and that
         * format exists, and the default format otherwise.
         */
        public String formatTime(java.util.Date date){
            java.text.DateFormat timeFormat = null;
            if (Settings.isChinese){
                timeFormat = CalendarService.chineseDateFormat;
                if(timeFormat != null){
                    return timeFormat.format(date);
                }
            }

            timeFormat = CalendarService.defaultDateFormat;
            return timeFormat.format(date);
        }
        /**
         * Formats with timePattern, and its result fills the row's time text.
         */
        public String formatDate(java.util.Date date){
            if (dateFormat == null){
                dateFormat = new SimpleDateFormat(timePattern, Locale.getDefault());
            }

            return dateFormat.format(date);
        }


        public DiaryListAdapter(Context context, int layoutResourceId, int textViewResourceId,
                                List<DataRecord> data) {
            super(context, layoutResourceId, textViewResourceId, data);
            this.context = context;
            this.entries = data;
            this.layoutResourceId = layoutResourceId;
        }



        @Override
        public int getCount() {
            return entries != null ? entries.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                row = inflater.inflate(R.layout.diary_list_row, null);
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            DataRecord e = entries.get(position);

            holder.contentText.setText(e.getDescription());
            try{
                String source = e.getSource();
                // A null parse result takes the fallback branch. Errors other than
                // NumberFormatException propagate out of getView.
                java.util.Date dtEnd = CalendarUtils.parseDate(source);

                String txtTime = "";
                String date = "";
                if(dtEnd != null){
                    txtTime = formatDate(dtEnd);
                    date = formatTime(dtEnd);

                    holder.timeText.setText(txtTime);
                    holder.dateText.setText(date);
                }else{
                    // Splits the raw source on spaces: "X Y" shows X as the date and Y as the
                    // time, and a source without a space becomes the whole date with an empty
                    // time. Day, weekday and colours are reset because a recycled row may still
                    // hold another record's values.
                    String[] arrString = source.split(" ");
                    date = arrString[0];
                    txtTime = arrString.length > 1 ? arrString[1] : "";

                    holder.timeText.setText(txtTime);
                    holder.dateText.setText(date);
                    holder.dayText.setText("");
                    holder.weekText.setText("");
                    holder.iconLayout.setBackgroundColor(Color.GRAY);
                    holder.contentLayout.setBackgroundResource(R.drawable.not_important_background);
                    return row;
                }

                // getDate gives the day of month, such as 5 for the fifth.
                holder.dayText.setText(String.valueOf(dtEnd.getDate()));
                holder.weekText.setText(weekdayFormat.format(dtEnd));

                calendar.setTime(dtEnd);
                int weekday = calendar.get(Calendar.DAY_OF_WEEK);
                // Sunday is red, Saturday green and any other day gray.
                if (weekday == Calendar.SUNDAY) {
                    holder.iconLayout.setBackgroundColor(Color.RED);
                } else if (weekday == Calendar.SATURDAY) {
                    holder.iconLayout.setBackgroundColor(Color.parseColor("#47CF38"));
                } else {
                    holder.iconLayout.setBackgroundColor(Color.GRAY);
                }


                holder.iconLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                holder.contentLayout.setBackgroundResource(R.drawable.not_important_background);

            }catch(NumberFormatException ex){

                // The row shows the raw source as its date with an empty time. The day and weekday
                // texts keep whatever the recycled row held.
                ex.printStackTrace();

                holder.iconLayout.setBackgroundColor(Color.GRAY);
                holder.timeText.setText("");
                holder.dateText.setText(e.getSource());
            }

            return row;
        }

    }
}
