/*
 * Holds one mutable text field that starts as an empty string rather than null.
 */
package info.selmevia.calendar;

public class TextHolder {
    public String text = "";
}
