/*
 * Groups a year and month with an event list. The constructor sets only the year, leaving month at
 * 0 and events null until assigned.
 */
package info.selmevia.calendar;

import java.util.ArrayList;

public class MonthEvents {

    public int year;
    public int month;
    public ArrayList<CalendarEvent> events;

    public MonthEvents(int year) {
        this.year = year;
    }
}
