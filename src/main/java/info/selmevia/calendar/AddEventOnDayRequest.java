package info.selmevia.calendar;

/**
 * A request to add an event on a day, posted by a week page to the main screen's handler.
 */
public class AddEventOnDayRequest implements Runnable {
    /**
     * dayCell stays null until a caller assigns a DayCell.
     */
    public DayCell dayCell = null;

    @Override
    public void run() {
        if (dayCell != null && AppSettings.activity != null) {
            AppSettings.activity.addEventOn(dayCell);
        }
    }
}
