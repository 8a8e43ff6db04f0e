package info.selmevia.calendar;

/**
 * Holds the current DayCell, where null means nothing is selected. Posted by a week page to the
 * main screen's handler, it opens the day menu for that cell.
 */
public class DayMenuRequest implements Runnable {
    public DayCell selectedItem;

    public DayMenuRequest() {
        this.selectedItem = null;
    }

    @Override
    public void run() {
        if (selectedItem != null && AppSettings.activity != null) {
            AppSettings.activity.showDayMenu(selectedItem);
        }
    }
}
