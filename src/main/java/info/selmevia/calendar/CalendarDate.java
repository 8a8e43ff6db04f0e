/*
 * Plain holder for a year-month-day date with selected and marked flags.
 */
package info.selmevia.calendar;

public class CalendarDate {
    public int year, month, day;
    public boolean selected = false;
    public boolean marked = false;
}
