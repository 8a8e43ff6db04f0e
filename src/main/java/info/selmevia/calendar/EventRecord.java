/*
 * Mutable event holder whose defaults are id -1, empty title and note, and color 0.
 */
package info.selmevia.calendar;

public class EventRecord {
    public long eventId = -1;
    public String title = "";
    public String note = "";
    public int color = 0;
}
