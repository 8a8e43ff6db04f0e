package info.selmevia.calendar;

public class ConfigHolder {
    /**
     * widgetInfo stays null until a caller assigns a DayCell.
     */
    public DayCell widgetInfo = null;
}
