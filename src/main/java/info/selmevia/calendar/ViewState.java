package info.selmevia.calendar;

/** The list view's current mode; 2 turns off the range-mode filter of EventLoader.queryEventsByRangeMode. */
public class ViewState {
    public static int mode = 0;
}
