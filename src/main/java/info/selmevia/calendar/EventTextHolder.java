/*
 * Plain holder for three text strings, with no behavior of its own.
 */
package info.selmevia.calendar;

public class EventTextHolder {
    public String primaryText;
    public String secondaryText;
    public String tertiaryText;
}
