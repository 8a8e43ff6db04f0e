/*
 * Holds a single static initialize method whose body does nothing.
 */
package info.selmevia.calendar;

public final class CalendarUtils2 {

    public static void initialize() {
    }

}
