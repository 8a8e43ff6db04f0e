/*
 * Pairs a calendar, null until set, with an int value starting at 0.
 */
package info.selmevia.calendar;

import java.util.Calendar;

public class SelectedDateHolder {
    public Calendar calendar = null;

    public int value = 0;
}
