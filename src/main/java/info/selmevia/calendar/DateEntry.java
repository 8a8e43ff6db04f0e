/*
 * Pairs a Calendar date, null until assigned, with a label that starts empty.
 */
package info.selmevia.calendar;

import java.util.Calendar;

public class DateEntry {
    public Calendar date;
    public String label;

    public DateEntry() {
        label = "";
    }
}
