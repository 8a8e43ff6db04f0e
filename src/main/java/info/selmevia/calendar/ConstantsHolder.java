package info.selmevia.calendar;

/**
 * The main screen's entry to its month view: AppState.constants while MainActivity lives.
 */
public final class ConstantsHolder {

    public final MainActivity activity;

    public ConstantsHolder(MainActivity activity) {
        this.activity = activity;
    }

    public void openMonthView() {
        activity.openMonthView();
    }
}
