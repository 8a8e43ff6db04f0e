/*
 * Robolectric tests drive the main screen's header and its agenda list, then check what they show.
 * Each test seeds events with the inherited addEvent helper and starts the main screen. It then
 * moves the selected date, the range mode or the sort order, and reads back the header texts and
 * the list's titles. The list is read through listed, which keeps the list's order so sort results
 * can be compared as whole lists. Some steps post work to the main looper, so the tests idle it,
 * or advance it by a set time, before asserting.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class CoreAgendaTest extends CoreTestBase {

    /**
     * Titles are trimmed and kept in list order, so a test can compare the whole list, order
     * included, against a List of bare titles.
     */
    static List<String> listed(AgendaListFragment list) {
        List<String> titles = new ArrayList<String>();
        for (CalendarEvent e : list.events) {
            titles.add(e.getTitle().trim());
        }
        return titles;
    }

    /** Job 3: the header shows the week, the list its events; the day arrows show a day with its offset. */
    @Test
    public void headerAndListFollowWeekAndDay() {
        Calendar today = Calendar.getInstance();
        Calendar weekStart = MainActivity.weekStartOf(today);
        // lastDay is weekStart plus 6, the seventh day of the week, so "Week start" at 08:00 and
        // "Week end" at 20:00 sit at both ends of the shown week.
        Calendar lastDay = (Calendar) weekStart.clone();
        lastDay.add(Calendar.DATE, 6);
        addEvent("Week start", at(weekStart.get(Calendar.YEAR), weekStart.get(Calendar.MONTH), weekStart.get(Calendar.DATE), 8), 1);
        addEvent("Week end", at(lastDay.get(Calendar.YEAR), lastDay.get(Calendar.MONTH), lastDay.get(Calendar.DATE), 20), 1);
        // far is lastDay plus 3, nine days after weekStart, so it always falls in the following
        // week and must not be listed.
        Calendar far = (Calendar) lastDay.clone();
        far.add(Calendar.DATE, 3);
        addEvent("Next week", at(far.get(Calendar.YEAR), far.get(Calendar.MONTH), far.get(Calendar.DATE), 9), 1);
        MainActivity main = startMainScreen();
        MainMergeLayout header = main.mergeLayout;

        // The description must hold a " - " separator, and the icon text must be weekStart's
        // WEEK_OF_YEAR as a plain number.
        assertTrue(header.descriptionView.getText().toString().contains(" - "));
        assertEquals(String.valueOf(weekStart.get(Calendar.WEEK_OF_YEAR)), header.iconText.getText().toString());
        List<String> week = listed(header.getFragment());
        assertTrue(week.toString(), week.contains("Week start") && week.contains("Week end"));
        assertTrue(!week.contains("Next week"));

        // Going to today first makes the next-day arrow land one day ahead of today. The
        // description then ends with "/ +1" and the locale's short day unit, and the pager must
        // sit on that day's page.
        main.goToDate(today);
        header.nextDayButton.performClick();
        idle();
        String dayUnit = context.getString(R.string.day_unit_short);
        assertTrue(header.descriptionView.getText().toString(), header.descriptionView.getText().toString().endsWith("/ +1" + dayUnit));
        assertEquals(main.pageOf(AppState.selectedDate.calendar), main.weekPager.getCurrentItem());
    }

    /**
     * The range popup's choices and the sort dialog change what the event list holds and its order. The
     * week is a past one (3-9 March 2024), so it never holds "now", whose day "Important" also lists.
     */
    @Test
    public void rangeModeAndSortShapeTheList() {
        addEvent("Plain", at(2024, Calendar.MARCH, 7, 10), 1);
        addEvent("Party [!]", at(2024, Calendar.MARCH, 7, 12), 1);
        addEvent("Early", at(2024, Calendar.MARCH, 4, 8), 1);
        addEvent("Past", at(2020, Calendar.MARCH, 4, 8), 1);
        MainActivity main = startMainScreen();
        MainMergeLayout header = main.mergeLayout;
        AgendaListFragment list = header.getFragment();
        // The month is 1-based here, 3 being March, so the list shows the week holding 6 March
        // 2024, which takes in the 4th and the 7th.
        list.updateEventDate(main, MainMergeLayout.RANGE_WEEK, 2024, 3, 6);

        // In mode 1 only "Party [!]" stays, and the header's holiday line shows the
        // important-event label. The refresh is only scheduled, so the main looper is advanced 200
        // ms before the list is read.
        Settings.getInstance(context).setRangeSelectionMode(1);
        header.scheduleRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("Party"), listed(list));
        assertEquals(context.getString(R.string.list_important_event), header.holidayView.getText().toString());

        // Mode 2 leaves the list empty for the week of 4 March 2020, although "Past" falls on that
        // day. After mode 0 and refreshAll, the same week lists "Past".
        Settings.getInstance(context).setRangeSelectionMode(2);
        list.updateEventDate(main, MainMergeLayout.RANGE_WEEK, 2020, 3, 4);
        assertEquals(List.of(), listed(list));
        Settings.getInstance(context).setRangeSelectionMode(0);
        list.refreshAll();
        assertEquals(List.of("Past"), listed(list));

        // Back in the 2024 week, "Past" is out. Each sort dialog is a new AlertDialog, fetched
        // again as the latest dialog; a checked row plus OK applies it. Choice 0 stores
        // sortingIndex 0 and lists by start time: Early (4th, 08:00), Plain (7th, 10:00), Party
        // (7th, 12:00). Choice 1 gives the reverse.
        list.updateEventDate(main, MainMergeLayout.RANGE_WEEK, 2024, 3, 6);
        header.showSortDialog(main);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().setItemChecked(0, true);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, Settings.sortingIndex);
        assertEquals(List.of("Early", "Plain", "Party"), listed(list));
        header.showSortDialog(main);
        sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().setItemChecked(1, true);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Party", "Plain", "Early"), listed(list));
    }

    /** "+N days" counts days (not milliseconds), months of 30 and years of 365. */
    @Test
    public void dayOffsetText() {
        MainActivity main = startMainScreen();
        MainMergeLayout header = main.mergeLayout;
        // Zero days gives an empty string, and negatives keep their sign. 45 days gives 45 / 30 =
        // 1 month, and 400 days gives 400 / 365 = 1 year.
        assertEquals("", header.formatDayOffset(0));
        assertEquals("/ +1d", header.formatDayOffset(1));
        assertEquals("/ -3d", header.formatDayOffset(-3));
        assertEquals("/ +1mo", header.formatDayOffset(45));
        assertEquals("/ +1y", header.formatDayOffset(400));

        // Going to a date ten days ahead of today must leave "/ +10d" at the end of the header
        // description.
        Calendar inTen = Calendar.getInstance();
        inTen.add(Calendar.DATE, 10);
        main.goToDate(inTen);
        assertTrue(header.descriptionView.getText().toString().endsWith("/ +10d"));
    }
}
