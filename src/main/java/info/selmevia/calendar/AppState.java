package info.selmevia.calendar;

import android.content.Intent;

import androidx.viewpager.widget.PagerAdapter;

/**
 * State of the main screen shared with the views and dialogs it hosts. viewState is 0 for a date
 * range, 1 for a week and 2 for a single day. instance and monthViewOpener exist while MainActivity
 * lives; selectedDate holds the day the user last moved to.
 */
public class AppState {

    public static int viewState = 1;

    public static SelectedDateHolder selectedDate = new SelectedDateHolder();

    public static AppState instance;

    public static MonthViewOpener monthViewOpener;

    public static CalendarConstants weatherListener;

    public final MainActivity activity;

    /**
     * The main screen's week pager adapter. Its notifyDataSetChanged reloads the week pages and the
     * agenda list.
     */
    public PagerAdapter adapter;

    public AppState(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Results of dialogs shown over the main screen (request code 10: quick add) go to the main
     * activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activity.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True once the settings are loaded and the calendar service, which builds the shared date
     * formats and caches, is running.
     */
    public static boolean isInitialized() {
        return Settings.instance != null && CalendarService.instance != null;
    }
}
