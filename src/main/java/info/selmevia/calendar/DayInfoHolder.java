/*
 * Mutable holder of two strings and a count, starting empty and zero.
 */
package info.selmevia.calendar;

public class DayInfoHolder {
    public String text = "";
    public int count = 0;
    public String detail = "";
}
