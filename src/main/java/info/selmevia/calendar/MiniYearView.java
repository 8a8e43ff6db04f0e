package info.selmevia.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * A year as twelve month grids (MiniMonthView, YEAR_USE), three a row. The grids mark the festival
 * categories of the yearly watch list and the days of events of the chosen calendar
 * (festivalType); those events are kept in eventsById for the grids to colour them.
 */
public class MiniYearView extends LinearLayout {

    public Hashtable<Long, CalendarEvent> eventsById = new Hashtable<Long, CalendarEvent>();
    public final ArrayList<MiniMonthView> months = new ArrayList<MiniMonthView>();

    public MiniYearView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public MiniYearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Shows the twelve months of a year; taps post a CalendarDate on eventBus.
     */
    public void showYear(int year, int festivalType, EventBus eventBus) {
        removeAllViews();
        months.clear();
        eventsById.clear();
        LinearLayout row = null;
        for (int month = 1; month <= 12; month++) {
            if ((month - 1) % 3 == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            MiniMonthView monthView = new MiniMonthView(getContext());
            monthView.yearView = this;
            monthView.festivalType = festivalType;
            monthView.eventBus = eventBus;
            monthView.renderCalendar(getContext(), MiniMonthView.ViewMode.YEAR_USE, 1, month, year, true, 9, false, true);
            row.addView(monthView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            months.add(monthView);
        }
    }

    public CalendarEvent findEventById(long id) {
        return eventsById.get(id);
    }

    /**
     * Events of one calendar in a month (0-based).
     */
    public static ArrayList<CalendarEvent> loadEvents(Context context, int month, int year, int calendarId) {
        if (!PermissionHelper.hasPermissions(context, MainActivity.requiredPermissions)) {
            return new ArrayList<CalendarEvent>();
        }
        Calendar start = CalendarUtils.toCalendar(1, month, year);
        Calendar end = CalendarUtils.toCalendar(start.getActualMaximum(Calendar.DATE), month, year);
        return EventLoader.queryEventsForCalendar(context.getContentResolver(), context, calendarId, start, end);
    }
}
