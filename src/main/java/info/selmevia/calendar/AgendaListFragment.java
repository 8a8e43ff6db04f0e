/*
 * Lists calendar events for a date, or for the week or month around it, in a ListView. newInstance
 * packs the dates into the arguments and onCreate unpacks them. onCreateView then builds the list
 * and calls reload. reload turns getRange's Calendars into day numbers, asks EventLoader for the
 * events and refills the shared events list. AgendaAdapter draws rows straight from that list, and
 * both click listeners read it by position. updateDate and updateEventDate switch between day mode
 * and range mode and reload, and refreshAll also empties EventLoader's cache first.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The agenda list under the main screen's header (MainMergeLayout). In event mode it lists the
 * events of the range around its date that the range selection (All, Important, Upcoming) lets
 * through; otherwise the events of its one day. The range is the day (RANGE_DAY), the week (RANGE_WEEK)
 * or the month (RANGE_MONTH) of the date. Months are 1-based.
 */
public class AgendaListFragment extends Fragment {

    /**
     * Compared against MainMergeLayout.RANGE_WEEK, RANGE_MONTH and RANGE_DAY, but only while
     * eventMode is true; in day mode getRange and getView ignore it.
     */
    public int rangeMode;
    public int displayMode;
    /**
     * The date the listing is built around, with a 1-based month; getRange subtracts 1 before
     * handing it to Calendar.
     */
    public int year, month, day;
    /**
     * onCreate fills these and the end fields from the arguments, but the listed range is always
     * recomputed by getRange from year, month and day.
     */
    public int startYear, startMonth, startDay;
    public int endYear, endMonth, endDay;
    /**
     * -1 means unset; only when all three are set does onCreate use this date instead of year,
     * month and day.
     */
    public int altYear = -1, altMonth = -1, altDay = -1;
    public boolean eventMode;

    public ListView listView;
    public TextView emptyView;
    public AgendaAdapter adapter;
    /**
     * Owned by the fragment and read directly by the adapter and the click listeners, so a list
     * position is always an index into this list; reload is its only writer.
     */
    public ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

    /**
     * The 14 ints must keep this exact order, because onCreate reads them back by index 0 to 13.
     */
    public static AgendaListFragment newInstance(int rangeMode, int displayMode, int year, int month, int day,
                                           int startYear, int startMonth, int startDay,
                                           int endYear, int endMonth, int endDay,
                                           int altYear, int altMonth, int altDay, boolean eventMode) {
        AgendaListFragment fragment = new AgendaListFragment();
        Bundle args = new Bundle();
        args.putIntArray("dates", new int[]{rangeMode, displayMode, year, month, day, startYear, startMonth, startDay,
                endYear, endMonth, endDay, altYear, altMonth, altDay});
        args.putBoolean("eventMode", eventMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: a zero date, alt -1 and day mode.
        if (getArguments() != null) {
            int[] a = getArguments().getIntArray("dates");
            rangeMode = a[0];
            displayMode = a[1];
            year = a[2];
            month = a[3];
            day = a[4];
            startYear = a[5];
            startMonth = a[6];
            startDay = a[7];
            endYear = a[8];
            endMonth = a[9];
            endDay = a[10];
            altYear = a[11];
            altMonth = a[12];
            altDay = a[13];
            eventMode = getArguments().getBoolean("eventMode");
            // A complete alt date overrides the main date and forces day mode, so a fragment given
            // both lists only that one day.
            if (altYear != -1 && altMonth != -1 && altDay != -1) {
                year = altYear;
                month = altMonth;
                day = altDay;
                eventMode = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_agenda_list, container, false);
        listView = (ListView) root.findViewById(R.id.lvAgenda);
        emptyView = (TextView) root.findViewById(R.id.tvAgendaEmpty);
        // The ListView shows this text whenever the adapter's count is 0, as after a reload
        // without permission.
        listView.setEmptyView(emptyView);
        adapter = new AgendaAdapter(inflater.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same index the adapter used to draw the row.
                openEvent(events.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                copyEvent(events.get(position));
                // Returning true consumes the long press so a normal click does not also open the
                // event.
                return true;
            }
        });
        // This first reload is the one that fills the list, since reload returns early while
        // adapter is still null; updates made before this point only store the fields.
        reload();
        return root;
    }

    /**
     * Lists one day (month 1-based).
     */
    public void updateDate(Context context, int rangeMode, int year, int month, int day) {
        this.rangeMode = rangeMode;
        this.year = year;
        this.month = month;
        this.day = day;
        this.eventMode = false;
        reload();
    }

    /**
     * Lists the range of rangeMode around the date (month 1-based).
     */
    public void updateEventDate(Context context, int rangeMode, int year, int month, int day) {
        this.rangeMode = rangeMode;
        this.year = year;
        this.month = month;
        this.day = day;
        this.eventMode = true;
        reload();
    }

    /**
     * Emptying EventLoader's shared cache makes the cached day query read the provider again
     * rather than returning old results.
     */
    public void refreshAll() {
        EventLoader.clearEventCache();
        reload();
    }

    /**
     * First and last day of the listed range, as Calendars at midnight.
     */
    public Calendar[] getRange() {
        // For example month 3 becomes Calendar month 2. In day mode start and end stay the same
        // day.
        Calendar start = CalendarUtils.toCalendar(day, month - 1, year);
        Calendar end = (Calendar) start.clone();
        if (eventMode && rangeMode == MainMergeLayout.RANGE_WEEK) {
            // A week is seven days inclusive: the week start from MainActivity.weekStartOf, plus
            // 6.
            start = MainActivity.weekStartOf(start);
            end = (Calendar) start.clone();
            end.add(Calendar.DATE, 6);
        } else if (eventMode && rangeMode == MainMergeLayout.RANGE_MONTH) {
            // From day 1 to getActualMaximum, so a month range covers 28 to 31 days as the month
            // needs.
            start.set(Calendar.DATE, 1);
            end = (Calendar) start.clone();
            end.set(Calendar.DATE, end.getActualMaximum(Calendar.DATE));
        }
        return new Calendar[]{start, end};
    }

    public void reload() {
        Context context = getContext();
        if (context == null || adapter == null) {
            return;
        }
        // Cleared before the permission check, so without permission the list is emptied and the
        // empty view shows.
        events.clear();
        if (PermissionHelper.hasPermissions(context, MainActivity.requiredPermissions)) {
            Calendar[] range = getRange();
            // Calendar.MONTH is already 0-based here, the same order of day, 0-based month and
            // year that toCalendar takes.
            int first = CalendarUtils.toDayNumber(range[0].get(Calendar.DATE), range[0].get(Calendar.MONTH), range[0].get(Calendar.YEAR));
            int last = CalendarUtils.toDayNumber(range[1].get(Calendar.DATE), range[1].get(Calendar.MONTH), range[1].get(Calendar.YEAR));
            int sort = Settings.getInstance(context).getSortingIndex();
            // Range mode uses the range query, and day mode uses the cached per-day query over the
            // same first and last day numbers.
            ArrayList<CalendarEvent> found = eventMode
                    ? EventLoader.queryEventsByRangeMode(context.getContentResolver(), context, sort, first, last)
                    : EventLoader.queryEventsCachedByDay(context.getContentResolver(), context, sort, first, last);
            if (found != null) {
                events.addAll(found);
            }
        }
        // Always called, even when nothing was found, so the ListView drops rows left from the
        // previous reload.
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the event's view (request code 5, 0-based month).
     */
    public void openEvent(CalendarEvent event) {
        if (getActivity() == null) {
            return;
        }
        MainActivity.selectedEvent = event;
        Calendar start = CalendarUtils.toCalendar(event.startMillis);
        Intent intent = new Intent(getActivity(), ViewGCalendarEventActivity.class);
        intent.putExtra("mode", "edit");
        intent.putExtra("eventID", event.rowId);
        intent.putExtra("day", start.get(Calendar.DATE));
        // This extra is Calendar's 0-based month, unlike this fragment's 1-based month field.
        intent.putExtra("month", start.get(Calendar.MONTH));
        intent.putExtra("year", start.get(Calendar.YEAR));
        // Started from the activity, so the result with code 5 goes to the activity's
        // onActivityResult, not to this fragment.
        getActivity().startActivityForResult(intent, 5);
    }

    /**
     * Offers to copy the event to another day or calendar.
     */
    public void copyEvent(CalendarEvent event) {
        if (getActivity() == null) {
            return;
        }
        MainActivity.selectedEvent = event;
        Calendar start = CalendarUtils.toCalendar(event.startMillis);
        // Day, 0-based month and year come from the event's own start, not from the listed date.
        QuickEventDialog.newInstance(event.rowId, start.get(Calendar.DATE), start.get(Calendar.MONTH), start.get(Calendar.YEAR))
                .show(getActivity().getSupportFragmentManager(), "copyEvent");
    }

    /**
     * getCount and getItem are overridden to read the fragment's events, so ArrayAdapter's own
     * list stays empty and notifyDataSetChanged is what makes rows follow a reload.
     */
    public class AgendaAdapter extends ArrayAdapter<CalendarEvent> {

        public AgendaAdapter(Context context) {
            super(context, R.layout.agenda_list_row);
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public CalendarEvent getItem(int position) {
            return events.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as is; every field below is set again, so no value from the
            // previous event stays.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.agenda_list_row, parent, false);
            }
            CalendarEvent event = events.get(position);
            row.findViewById(R.id.vAgendaColor).setBackgroundColor(event.getColor());
            String when;
            // An all-day event shows the all_day label. Otherwise the start time is formatted with
            // CalendarService's shared format, or with the system time format when that is not
            // built yet.
            if (event.allDay == 1) {
                when = getContext().getString(R.string.all_day);
            } else if (CalendarService.timeOnlyFormat != null) {
                when = CalendarService.timeOnlyFormat.format(event.startMillis);
            } else {
                when = android.text.format.DateFormat.getTimeFormat(getContext()).format(event.startMillis);
            }
            // A week or month listing covers several days, so the month-day is put before the
            // time. Day mode and RANGE_DAY keep the time alone.
            if (eventMode && rangeMode != MainMergeLayout.RANGE_DAY && CalendarService.monthDayFormat != null) {
                when = CalendarService.monthDayFormat.format(event.startMillis) + " " + when;
            }
            ((TextView) row.findViewById(R.id.tvAgendaTime)).setText(when);
            ((TextView) row.findViewById(R.id.tvAgendaTitle)).setText(event.getTitle());
            return row;
        }
    }
}
