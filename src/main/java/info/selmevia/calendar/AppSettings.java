package info.selmevia.calendar;

import org.json.JSONObject;

/**
 * Process-wide links to the running main screen and the listeners that background tasks notify.
 * Each stays null while nothing has registered.
 */
public class AppSettings {

    /**
     * The main screen: its handler runs the day-menu and add-event requests posted by week pages,
     * and goToDayOffset moves it.
     */
    public static MainActivity activity;

    /**
     * The week page most recently made current in the main screen's pager.
     */
    public static EightDayFragment currentEightDayFragment;

    /**
     * Initial board tab of MainEventLayout: 2 shows tab 0, 1 shows tab 1, any other value tab 2.
     */
    public static int defaultBoardTab = 0;

    public static EventUtils eventUtils;

    public static SgWeatherListener sgWeatherListener;

    /**
     * Almanac rows of the lunar date check screen.
     */
    public static boolean isLunarMode, isGregorianMode, showNineStarYear, showNineStarMonth,
            showNineStarDay, showNineStarYearExtra, showNineStarHourA, showNineStarHourB,
            showNineStarHourC;

    /**
     * Told when a Singapore forecast download has finished.
     */
    public interface SgWeatherListener {
        void onSGWeatherLoaded(JSONObject json);
    }
}
