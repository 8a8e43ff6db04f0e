/*
 * Mutable holder pairing a Calendar with a text label; the constructor starts them as null and an
 * empty string.
 */
package info.selmevia.calendar;

import java.util.Calendar;

public class CalendarEntry {
    public Calendar calendar;
    public String label;
    public CalendarEntry() {
        calendar = null;
        label = "";
    }
}
