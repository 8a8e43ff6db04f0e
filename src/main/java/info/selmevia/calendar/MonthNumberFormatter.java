package info.selmevia.calendar;

/**
 * Starts the text of a day, month or year count; the caller appends the unit.
 */
public class MonthNumberFormatter {
    public static StringBuilder newStringBuilder(int number) {
        return new StringBuilder().append(number);
    }
}
