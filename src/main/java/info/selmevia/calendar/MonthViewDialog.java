/*
 * Builds and shows a six-week month grid as a full-screen dialog over MainActivity. The
 * constructor wires the arrows and the weekday header, then calls load. load rebuilds the 42
 * DayCell entries in cells from the current year and month. BoxAdapter only reads cells and binds
 * each one to a recycled day box. moveMonth changes year and month and loads again, and the boxes'
 * tap and long-press handlers hand the chosen day back to MainActivity.
 */
package info.selmevia.calendar;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The main screen's month view: six weeks of day boxes (CalendarDayBoxBg) with the events of each
 * day drawn as colour lines and the day's lunar/holiday line, under the month title and weekday
 * names. The arrows change the month; a tap on a day shows it in the main screen, a long press
 * opens its day menu. Months are 1-based.
 */
public class MonthViewDialog extends Dialog {

    /**
     * Used for resources, the permission check, the event query and the tap and long-press
     * callbacks.
     */
    public final MainActivity activity;
    public int year;
    public int month;
    /**
     * Exactly 42 entries after load, one per grid box in display order; cleared and refilled on
     * every load.
     */
    public final ArrayList<DayCell> cells = new ArrayList<DayCell>();
    public TextView titleView;
    public GridView gridView;
    public BoxAdapter adapter;

    public MonthViewDialog(MainActivity activity, int year, int month) {
        // The standard light Material theme without an action bar, so the dialog fills the screen.
        super(activity, android.R.style.Theme_Material_Light_NoActionBar);
        this.activity = activity;
        this.year = year;
        this.month = month;
        setContentView(R.layout.dialog_month_view);
        titleView = (TextView) findViewById(R.id.tvMonthViewTitle);
        gridView = (GridView) findViewById(R.id.gvMonthView);
        adapter = new BoxAdapter();
        gridView.setAdapter(adapter);
        findViewById(R.id.btnPrevMonth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
            }
        });
        findViewById(R.id.btnNextMonth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(1);
            }
        });
        // Rotates the name array by the week start. Index 0 of the array matches a week start of
        // 1, so with a week start of 2 the header reads names[1] through names[6] and then
        // names[0].
        String[] names = activity.getResources().getStringArray(R.array.weekdayShortArray);
        int firstDay = MiniMonthView.getWeekStartDay();
        ViewGroup header = (ViewGroup) findViewById(R.id.weekdayHeader);
        for (int i = 0; i < 7; i++) {
            ((TextView) header.getChildAt(i)).setText(names[(firstDay - 1 + i) % 7]);
        }
        // Runs last because it writes titleView and notifies adapter, both assigned above.
        load();
    }

    public static MonthViewDialog show(MainActivity activity, int year, int month) {
        MonthViewDialog dialog = new MonthViewDialog(activity, year, month);
        dialog.show();
        return dialog;
    }

    public void moveMonth(int delta) {
        // Year and month are read back from the returned Calendar rather than computed here. A
        // month index of -1 or 12 after a step is left to that Calendar to carry into the
        // neighbouring year.
        Calendar cal = CalendarUtils.toCalendar(1, month - 1 + delta, year);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        load();
    }

    /**
     * Fills six weeks from the week that holds the 1st, and hands each day its events.
     */
    public void load() {
        Calendar first = CalendarUtils.toCalendar(1, month - 1, year);
        titleView.setText(CalendarService.monthYearFormat != null
                ? CalendarService.monthYearFormat.format(first.getTime()) : (year + "/" + month));
        // day walks forward one day per box; end is the 42nd day (start plus 41).
        Calendar day = MainActivity.weekStartOf(first);
        Calendar end = (Calendar) day.clone();
        end.add(Calendar.DATE, 41);
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
        // Without the required permissions, or when the query gives null, events stays empty and
        // the grid still shows days, holidays and lunar lines.
        if (PermissionHelper.hasPermissions(activity, MainActivity.requiredPermissions)) {
            // Clones are passed so the query cannot move day or end, which the loop below still
            // uses.
            ArrayList<CalendarEvent> found = EventLoader.queryEventsCachedByRange(activity.getContentResolver(), activity, 0,
                    (Calendar) day.clone(), (Calendar) end.clone());
            if (found != null) {
                events = found;
            }
        }
        cells.clear();
        Calendar today = Calendar.getInstance();
        ArrayList<DayCell> week = null;
        for (int i = 0; i < 42; i++) {
            // Every seventh box starts a new week. That week's cells come from fillInfo, given the
            // week's first day, and the i-th box takes index i % 7.
            if (i % 7 == 0) {
                // the week page's own day cells: its public holidays and lunar/holiday lines
                week = new EightDayFragment().fillInfo(activity, day.get(Calendar.DATE), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR));
            }
            DayCell cell = week.get(i % 7);
            // cell.month is 1-based like month, so days of the neighbouring months are marked
            // out-of-month and drawn faded.
            cell.inMonth = cell.month == month;
            // Sundays get the red corner in addition to the holidays fillInfo marked.
            cell.isHoliday = cell.isHoliday || cell.dayOfWeek == Calendar.SUNDAY;
            cell.highlighted = CalendarUtils.isSameDay(day, today);
            Calendar next = (Calendar) day.clone();
            next.add(Calendar.DATE, 1);
            for (CalendarEvent event : events) {
                // An event belongs to the day when it starts before the next midnight and either
                // ends after this midnight or starts at or after it. A 22:00–01:00 event is added
                // to both days; an event of zero length at this midnight is kept by the second
                // test.
                if (event.startMillis < next.getTimeInMillis()
                        && (event.endMillis > day.getTimeInMillis() || event.startMillis >= day.getTimeInMillis())) {
                    cell.events.add(event);
                    cell.eventColors.add(event.getColor());
                }
            }
            cells.add(cell);
            // next is a fresh clone, so advancing day never alters a Calendar already compared
            // above.
            day = next;
        }
        adapter.notifyDataSetChanged();
    }

    public class BoxAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public Object getItem(int position) {
            return cells.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // Reuses the recycled box; the root of the month_day_box layout must be a
            // CalendarDayBoxBg for the cast.
            CalendarDayBoxBg box = (CalendarDayBoxBg) (convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.month_day_box, parent, false));
            final DayCell cell = cells.get(position);
            box.dayNumber = cell.day;
            box.selectedYear = cell.year;
            // The box keeps a 0-based month.
            box.selectedMonth = cell.month - 1;
            box.selectedDay = cell.day;
            box.events = cell.events;
            box.eventColors = cell.eventColors;
            box.showRedCorner = cell.isHoliday;
            box.selected = cell.highlighted;
            box.setAlpha(cell.inMonth ? 1f : 0.4f);
            box.setBackgroundColor(cell.highlighted ? 0xFFFFF3E0 : 0xFFFFFFFF);
            TextView line = (TextView) box.findViewById(R.id.tvBoxLine);
            line.setText(CalendarUtils.localizeText(context, cell.text));
            line.setTextColor(cell.isHoliday ? EightDayFragment.RED : cell.hasLunar ? EightDayFragment.GREEN : EightDayFragment.GRAY);
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.goToDate(CalendarUtils.toCalendar(cell.day, cell.month - 1, cell.year));
                    // Dismisses after goToDate so the main screen is left showing the tapped day.
                    dismiss();
                }
            });
            box.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    activity.showDayMenu(cell);
                    // Returning true consumes the press so the tap handler does not also run.
                    return true;
                }
            });
            // The fields above were set directly, so the box is redrawn explicitly.
            box.invalidate();
            return box;
        }
    }
}
