/*
 * Keeps per-day DayCell lists in a static table keyed by CalendarUtils.dateKey, mirrors
 * EventLoader's calendar list, and rebuilds the week view's event list in CalendarService. Nothing
 * is evicted: store overwrites an existing key, and fetch returns null for days never stored.
 */
package info.selmevia.calendar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class EventCache
{
    public static Hashtable<String, ArrayList<DayCell>> cache;
    
    static
    {
        EventCache.cache = new Hashtable<String, ArrayList<DayCell>>();
    }
    
    public static void store(int year, int month, int day, ArrayList<DayCell> datas)
    {
        final String key = CalendarUtils.dateKey(year, month, day);
        EventCache.cache.put(key, datas);
    }
    
    public static ArrayList<DayCell> fetch(int year, int month, int day)
    {
        final String key = CalendarUtils.dateKey(year, month, day);
        if (EventCache.cache.containsKey(key)) {
            return EventCache.cache.get(key);
        }
        return null;
    }

    /** The calendars as EventLoader last read them. */
    public static ArrayList<CalendarAccount> calendars = new ArrayList<CalendarAccount>();

    public static void loadCalendars(Context context, boolean isForcedMode)
    {
        EventLoader.refreshCalendarCache(context, isForcedMode);
        // Copies the refreshed values into a new list, so later changes to
        // EventLoader.allCalendars do not alter this one.
        calendars = new ArrayList<CalendarAccount>(EventLoader.allCalendars.values());
    }

    public static CalendarAccount findCalendar(long id)
    {
        return EventLoader.findCalendarById(id);
    }

    /**
     * Fills CalendarService.events for the week view: one entry per event and day, from a week
     * before today to a week after, each keyed "MM/dd" by its day.
     */
    public static void refresh(Context context)
    {
        // Without a context, CalendarService.events keeps its old list.
        if (context == null) {
            return;
        }
        ArrayList<CalendarEvent> list = new ArrayList<CalendarEvent>();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -7);
        for (int i = 0; i != 15; i++) {
            int julianDay = CalendarUtils.toDayNumber(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based, hence the + 1 in the key; 5 March gives "03/05".
            String key = String.format(java.util.Locale.US, "%02d/%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
            for (CalendarEvent event : EventLoader.queryEventsByDayUncached(context.getContentResolver(), context, 0, julianDay, julianDay)) {
                event.dateKey = key;
                // True only when the event's accountName holds this day's number as text.
                event.isFirstDay = String.valueOf(julianDay).equals(event.accountName);
                list.add(event);
            }
            day.add(Calendar.DATE, 1);
        }
        // Assigned once at the end, so CalendarService.events never holds a half-built list.
        CalendarService.events = list;
    }
}
