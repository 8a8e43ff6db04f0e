package info.selmevia.calendar;

/**
 * Holds the current DayCell, where null means nothing is selected.
 */
public class SelectionHolder {
    public DayCell selectedItem;

    public SelectionHolder() {
        this.selectedItem = null;
    }
}
