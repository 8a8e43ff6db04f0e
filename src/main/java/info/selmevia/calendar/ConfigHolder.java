package info.selmevia.calendar;

/**
 * A request to add an event on a day, posted by a week page to the main screen's handler.
 */
public class ConfigHolder implements Runnable {
    /**
     * widgetInfo stays null until a caller assigns a DayCell.
     */
    public DayCell widgetInfo = null;

    @Override
    public void run() {
        if (widgetInfo != null && AppSettings.activity != null) {
            AppSettings.activity.addEventOn(widgetInfo);
        }
    }
}
