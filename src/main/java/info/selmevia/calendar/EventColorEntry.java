package info.selmevia.calendar;

/**
 * One event mark of a day cell: its colour and its icon number (iconId, iconIndex and icon are the
 * names the week page and the widgets use for it).
 */
public class EventColorEntry {
    public int color;
    public int iconId;
    public int iconIndex;
    public int icon;
}
