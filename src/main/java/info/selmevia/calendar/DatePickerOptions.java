package info.selmevia.calendar;

/**
 * Label and colour flags of one day, as EventUtils.resolveDayLabel and MiniMonthView.getDayInfo
 * give them: lunarEnabled marks a holiday (drawn red), notifyEnabled a working day (drawn black)
 * and weekStartSunday a marked special day ("#" in the holiday text). Every flag starts false and
 * the label starts empty.
 */
public class DatePickerOptions {

    public  boolean lunarEnabled = false;
    public  boolean weekStartSunday = false;

    public  boolean notifyEnabled = false;
    public  String label = "";
}
