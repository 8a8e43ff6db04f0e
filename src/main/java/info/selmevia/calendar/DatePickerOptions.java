package info.selmevia.calendar;

/**
 * Holder for picker settings. Every flag starts false and the label starts empty.
 */
public class DatePickerOptions {

    public  boolean lunarEnabled = false;
    public  boolean weekStartSunday = false;

    public  boolean notifyEnabled = false;
    public  String label = "";
}
