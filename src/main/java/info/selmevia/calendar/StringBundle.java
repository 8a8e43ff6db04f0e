/*
 * Holds four strings; label starts null and the other three start empty.
 */
package info.selmevia.calendar;

public class StringBundle {
    public String label;
    public String text = "";

    public String detail = "";
    public String note = "";
}
