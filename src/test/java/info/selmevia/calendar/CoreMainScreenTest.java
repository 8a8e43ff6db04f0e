/*
 * Robolectric tests cover the main screen's week pages: what the start shows, paging by week, the
 * mini month, day taps and long presses, and the options menu. Helpers find a day's box on a week
 * page by its day number, collect every text under a view, and send a real touch tap to a
 * mini-month cell. Most tests start the main screen, act on AppSettings.currentEightDayFragment or
 * the pager, and idle the main looper. They then check AppState.selectedDate, the pager's current
 * item or the intents the activity started. One test repeats its checks at two screen sizes with
 * native graphics, so the layout heights it compares are real.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CoreMainScreenTest extends CoreTestBase {

    /**
     * Ids of the seven day boxes of a week page, searched by boxOf in this order.
     */
    static final int[] BOXES = {R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5, R.id.box6, R.id.box7};

    /** The day box of the current week page whose number is day. */
    static ViewGroup boxOf(EightDayFragment page, int day) {
        for (int id : BOXES) {
            ViewGroup box = page.getView().findViewById(id);
            // Within seven consecutive days no day number repeats, so at most one box matches. The
            // label is trimmed before the compare, and null means no box shows the day, which
            // callers check with assertNotNull.
            if (String.valueOf(day).equals(((TextView) box.findViewById(R.id.tvDay)).getText().toString().trim())) {
                return box;
            }
        }
        return null;
    }

    static List<String> texts(View view) {
        // The walk is depth-first. A TextView adds its text, a ViewGroup adds its children's texts
        // in child order, and any other view adds nothing.
        List<String> out = new ArrayList<String>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Job 1: the start opens this week with its events; a swipe moves a week, a mini-month tap shows the tapped day's week. */
    @Test
    public void startShowsThisWeekWithEventsAndPagesByWeek() {
        Calendar today = Calendar.getInstance();
        addEvent("Dentist", at(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 10), 1);
        MainActivity main = startMainScreen();

        // AppSettings.currentEightDayFragment holds the page on screen, so the test reads it again
        // after each move instead of keeping the old reference.
        EightDayFragment page = AppSettings.currentEightDayFragment;
        assertNotNull(page);
        ViewGroup box = boxOf(page, today.get(Calendar.DATE));
        assertNotNull("today's box", box);
        assertTrue(texts(box).toString(), texts(box).toString().contains("Dentist"));

        int first = main.weekPager.getCurrentItem();
        // One page on is one week on. The selected date moves seven days keeping its weekday, and
        // the new page starts on that week's first day.
        main.weekPager.setCurrentItem(first + 1);
        idle();
        Calendar nextWeek = (Calendar) today.clone();
        nextWeek.add(Calendar.DATE, 7);
        assertEquals(nextWeek.get(Calendar.DAY_OF_YEAR), AppState.selectedDate.calendar.get(Calendar.DAY_OF_YEAR));
        EightDayFragment second = AppSettings.currentEightDayFragment;
        assertEquals(MainActivity.weekStartOf(nextWeek).getTimeInMillis(), second.getStartCalendar().getTimeInMillis());
        assertNotNull(boxOf(second, nextWeek.get(Calendar.DATE)));

        // a tap on the 24th, a row below the week of Wednesday 16 December 2026, shows the 24th's week
        main.goToDate(at(2026, Calendar.DECEMBER, 16, 0));
        idle();
        tapDay(AppSettings.currentEightDayFragment.miniMonthView, 24);
        idle();
        assertEquals(main.pageOf(at(2026, Calendar.DECEMBER, 24, 0)), main.weekPager.getCurrentItem());
        assertNotNull(boxOf(AppSettings.currentEightDayFragment, 24));
    }

    /** A finger tap on the cell of day in the mini month's own month. */
    static void tapDay(MiniMonthView month, int day) {
        GridView grid = month.gridView;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Grid children are only the visible cells, so the adapter index is the first visible
            // position plus the child index.
            DayCell cell = month.adapter.items.get(grid.getFirstVisiblePosition() + i);
            // currentMonth skips the leading and trailing days of the neighbouring months, whose
            // numbers can equal the wanted day.
            if (cell.day == day && cell.currentMonth) {
                View view = grid.getChildAt(i);
                float x = view.getLeft() + view.getWidth() / 2f;
                float y = view.getTop() + view.getHeight() / 2f;
                // DOWN at time 0 and UP at 50 ms, both at the cell's centre, make a short tap that
                // goes through the grid's own touch handling.
                grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                grid.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // This is reached only when no visible cell of the mini month's own month has that number.
        throw new AssertionError("no cell for day " + day);
    }

    /** At a phone's and a tablet's size, the week page's box holds all six week rows of August 2026, and a tap on the 31st, in the last row, shows its week. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text heights follow text sizes
    public void miniMonthFitsAllWeekRowsInItsBox() {
        for (String size : new String[] {"w411dp-h891dp", "w800dp-h1280dp"}) {
            RuntimeEnvironment.setQualifiers(size);
            Settings.getInstance(context).setPortraitWidthDp(0); // as when the app first starts at this size
            MainActivity main = startMainScreen();
            main.goToDate(at(2026, Calendar.AUGUST, 16, 0));
            idle();
            MiniMonthView month = AppSettings.currentEightDayFragment.miniMonthView;
            // Six rows of seven make 42 cells, so child 41 is the last cell of the sixth row.
            View lastCell = month.gridView.getChildAt(41);
            int[] box = new int[2];
            int[] cell = new int[2];
            // Both positions are in window coordinates. The last cell's bottom (its top plus its
            // height) must not pass the month view's bottom (its top plus its height).
            month.getLocationInWindow(box);
            lastCell.getLocationInWindow(cell);
            assertEquals(size, 42, month.gridView.getChildCount());
            assertTrue(size, cell[1] + lastCell.getHeight() <= box[1] + month.getHeight());

            tapDay(month, 31);
            idle();
            assertEquals(size, main.pageOf(at(2026, Calendar.AUGUST, 31, 0)), main.weekPager.getCurrentItem());
        }
    }

    /** The start finds every resource its views name: none is looked up as id 0 ("Invalid ID 0x00000000."). */
    @Test
    public void startLooksUpNoResourceIdZero() {
        // System.err is swapped for an autoflushing buffer only while the screen starts. The
        // finally block restores it even if the start throws, so later output still reaches the
        // real stream.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            startMainScreen();
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString().contains("Invalid ID"));
    }

    /** Job 2: the day number opens the day, the long press offers the day menu, add opens the editor on that day. */
    @Test
    public void dayNumberOpensDayAndDayMenuAddsEventOnThatDay() {
        Calendar today = Calendar.getInstance();
        MainActivity main = startMainScreen();
        EightDayFragment page = AppSettings.currentEightDayFragment;
        ViewGroup box = boxOf(page, today.get(Calendar.DATE));

        // The tap starts the day view with a 1-based month (Calendar.MONTH plus 1) and the day of
        // month as extras.
        box.findViewById(R.id.tvDay).performClick();
        Intent day = shadowOf(context).getNextStartedActivity();
        assertEquals(GCalendar_DayViewActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(today.get(Calendar.MONTH) + 1, day.getIntExtra("month", -1));
        assertEquals(today.get(Calendar.DATE), day.getIntExtra("day", -1));

        // The long press shows the day menu as an AlertDialog. Its row at position 1 starts the
        // editor for result with request code 3, and the start time is 09:00 on that day.
        box.performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        items.performItemClick(items.getChildAt(1), 1, 1);
        idle();
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddGCalendarEventActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(3, add.requestCode);
        Calendar start = CalendarUtils.toCalendar(add.intent.getLongExtra("startmillis", 0));
        assertEquals(today.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, start.get(Calendar.HOUR_OF_DAY));

        // the popup list's Add button posts an AddEventOnDayRequest for its day
        DayCell next = new DayCell();
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DATE, 1);
        next.day = tomorrow.get(Calendar.DATE);
        next.month = tomorrow.get(Calendar.MONTH) + 1;
        next.year = tomorrow.get(Calendar.YEAR);
        page.requestAddEvent(next);
        idle();
        add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR),
                CalendarUtils.toCalendar(add.intent.getLongExtra("startmillis", 0)).get(Calendar.DAY_OF_YEAR));
    }

    /** Job 6: each menu item opens its screen; a confirmed calendar selection reloads the pages. */
    @Test
    public void menuOpensScreens() {
        MainActivity main = startMainScreen();
        // ids and screens are paired by index, so both arrays must keep the same length and order.
        // Each click must start exactly the paired activity.
        int[] ids = {R.id.action_settings, R.id.action_year_view, R.id.action_monthly_agenda, R.id.action_about,
                R.id.action_log, R.id.action_today_history, R.id.action_lunar_check, R.id.action_year_convertor,
                R.id.action_taisai, R.id.action_star28, R.id.action_nine_star_year, R.id.action_nine_star_month_day,
                R.id.action_add_diary, R.id.action_reminders, R.id.action_remove_ads, R.id.action_lock};
        Class<?>[] screens = {AppPreferenceActivity.class, YearActivity.class, MonthlyAgendaListActivity.class, AboutActivity.class,
                LogActivity.class, TodayHistoryActivity.class, LunarDateCheckActivity.class, YearSystemConvertorActivity.class,
                TaisaiActivity.class, Star28ShowActivity.class, Lunar9SqYearActivity.class, Lunar9StarMonthDayActivity.class,
                AddDiaryActivity.class, ReminderViewerActivity.class, UpgradeActivity.class, LockActivity.class};
        for (int i = 0; i < ids.length; i++) {
            shadowOf(main).clickMenuItem(ids[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // the item is labelled by what it opens: the twelve signs, named as the day detail names them
        shadowOf(main).clickMenuItem(R.id.action_star28);
        // The started intent builds and sets up the real screen. Its whole window must contain
        // each of the twelve short sign names from the resource array.
        Activity signs = Robolectric.buildActivity(Star28ShowActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(texts(signs.getWindow().getDecorView()).containsAll(List.of(main.getResources().getStringArray(R.array.constellation_12_short_name))));
        // A fresh RoboMenu is filled by onCreateOptionsMenu to read the item's title, which must
        // begin with the constellation12 string.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        String label = menu.findItem(R.id.action_star28).getTitle().toString();
        assertTrue(label, label.startsWith(main.getString(R.string.constellation12)));

        // Calendar selection starts for result with request code 2. An OK result with an empty
        // intent must still leave a current week page after idling.
        shadowOf(main).clickMenuItem(R.id.action_select_calendar);
        ShadowActivity.IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GCalendarSelectActivity.class.getName(), select.intent.getComponent().getClassName());
        assertEquals(2, select.requestCode);
        shadowOf(main).receiveResult(select.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertNotNull(AppSettings.currentEightDayFragment);
    }
}
