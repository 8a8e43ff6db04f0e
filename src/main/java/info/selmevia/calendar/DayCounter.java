/*
 * Mutable holder for start and end indices, a page index and an active flag.
 */
package info.selmevia.calendar;

public class DayCounter {
    public int startIndex = 0;
    public int endIndex = 0;

    public int pageIndex = 0;
    public boolean isActive = false;
}
