/*
 * Pairs a public text label with a public Calendar date.
 */
package info.selmevia.calendar;

import java.util.Calendar;

public class DateEntry2 {
    public String label;
    public Calendar date;

    public DateEntry2() {}

    public DateEntry2(int i) {}
}
