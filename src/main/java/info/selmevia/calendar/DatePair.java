/*
 * Holds two CalendarState values; the no-argument constructor sets both to null, and the int
 * constructor ignores its argument.
 */
package info.selmevia.calendar;

public class DatePair {
    public CalendarState first;
    public CalendarState second;
    public DatePair() {
        first = null;
        second = null;
    }

    public DatePair(int i) {}
}
