/*
 * Mutable event record; type starts at -1, selected at false.
 */
package info.selmevia.calendar;

import java.util.Date;

public class EventInfo {
    public Date date;
    public String title;
    public int type = -1;
    public boolean selected = false;

}
