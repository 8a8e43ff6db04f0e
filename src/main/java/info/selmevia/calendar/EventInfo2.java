/*
 * Holds an event's title, description and date; the strings default to empty and the date to null.
 */
package info.selmevia.calendar;

import java.util.Calendar;

public class EventInfo2 {

    public String title = "";
    public String description = "";
    public Calendar date = null;

    public EventInfo2() {

    }
}
