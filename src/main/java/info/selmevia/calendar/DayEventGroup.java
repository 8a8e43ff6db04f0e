package info.selmevia.calendar;

import java.util.ArrayList;

/** The events of one day, as the day caches (EventLoader.calendarCache) hold them. */
public class DayEventGroup {
    public ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
}
