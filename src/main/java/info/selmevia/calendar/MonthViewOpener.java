package info.selmevia.calendar;

/**
 * The main screen's entry to its month view: AppState.monthViewOpener while MainActivity lives.
 */
public final class MonthViewOpener {

    public final MainActivity activity;

    public MonthViewOpener(MainActivity activity) {
        this.activity = activity;
    }

    public void openMonthView() {
        activity.openMonthView();
    }
}
