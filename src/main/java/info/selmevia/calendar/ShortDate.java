package info.selmevia.calendar;

/**
 * A date tapped in a month grid, posted on the grid's EventBus. The month is 1-based.
 */
public class ShortDate {
    public int day;
    public int month;
    public int year;
}
