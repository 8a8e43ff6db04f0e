/*
 * Pairs a start and an end CalendarState; both constructors leave them null.
 */
package info.selmevia.calendar;

public class DateRangePair {

    public CalendarState start;
    public CalendarState end;


    public DateRangePair() {
    }

    public DateRangePair(int ignored) {
    }

}
