/*
 * Robolectric tests cover the month view dialog, the month grid builder, the year view, the
 * monthly agenda and the eight-day screen. The month view tests index DayCells directly, so each
 * index follows from the month's first weekday and the week start. Months in DayCell and
 * CalendarDate are 1-based. Static settings that a test changes are set back at its end.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class CoreMonthYearTest extends CoreTestBase {

    /** Job 4: the header's month button opens the month view; its boxes hold each day's events; a tap goes to the day. */
    @Test
    public void monthViewShowsEventsAndGoesToTappedDay() {
        // Trip starts at 09:00 on 12 June 2024; the checks below find it on the 12th and the 14th
        // but not on the 15th.
        addEvent("Trip", at(2024, Calendar.JUNE, 12, 9), 50);
        MainActivity main = startMainScreen();
        // CalendarUtils.toCalendar takes day, month and year in that order here.
        main.goToDate(CalendarUtils.toCalendar(10, Calendar.JUNE, 2024));
        main.mergeLayout.showMonthButton.performClick();
        MonthViewDialog month = (MonthViewDialog) ShadowDialog.getLatestDialog();
        assertTrue(month.isShowing());
        assertEquals(42, month.cells.size());
        // 1 June 2024 is a Saturday, so with a Sunday week start, as with weekStartIndex 0 below,
        // the grid begins six days earlier on 26 May (month 5), outside June. June 1 then sits at
        // index 6, so index 17 is the 12th, 19 is the 14th and 20 is the 15th.
        DayCell first = month.cells.get(0);
        assertEquals(26, first.day);
        assertEquals(5, first.month);
        assertFalse(first.inMonth);
        DayCell twelfth = month.cells.get(17);
        assertEquals(12, twelfth.day);
        assertEquals("Trip", twelfth.events.get(0).getTitle());
        assertEquals("Trip", month.cells.get(19).events.get(0).getTitle());
        assertTrue(month.cells.get(20).events.isEmpty());

        // The adapter's view for cell 17 is built directly and clicked. The click closes the
        // dialog and selects the 12th, and the pager follows to that week.
        month.gridView.getAdapter().getView(17, null, month.gridView).performClick();
        assertFalse(month.isShowing());
        assertEquals(12, AppState.selectedDate.calendar.get(Calendar.DATE));
        assertEquals(main.pageOf(AppState.selectedDate.calendar), main.weekPager.getCurrentItem());
    }

    /** In Hong Kong the month view marks the public holidays of 17-19 February 2026 and shows each box's lunar or holiday line. */
    @Test
    @Config(qualifiers = "zh-rHK")
    public void monthViewMarksHolidaysAndShowsLunarLines() {
        Settings.getInstance(context).setPublicHolidayIndex(1);   // Hong Kong
        MainActivity main = startMainScreen();
        main.goToDate(CalendarUtils.toCalendar(10, Calendar.FEBRUARY, 2026));
        main.mergeLayout.showMonthButton.performClick();
        MonthViewDialog month = (MonthViewDialog) ShadowDialog.getLatestDialog();
        // 1 February 2026 is a Sunday, so index 16 is the 17th, 18 is the 19th and 19 is the 20th.
        // The 17th to the 19th are holidays; the 20th is not.
        DayCell newYear = month.cells.get(16);
        assertEquals(17, newYear.day);
        assertTrue(newYear.isHoliday);
        assertTrue(month.cells.get(18).isHoliday);
        assertFalse(month.cells.get(19).isHoliday);
        // Each box's tvBoxLine shows the holiday name on the 17th and the lunar day on the 20th.
        View box = month.gridView.getAdapter().getView(16, null, month.gridView);
        assertEquals("農曆年初一", ((TextView) box.findViewById(R.id.tvBoxLine)).getText().toString());
        box = month.gridView.getAdapter().getView(19, null, month.gridView);
        assertEquals("初四", ((TextView) box.findViewById(R.id.tvBoxLine)).getText().toString());
        // Settings.calendarType is static, so it is set back to 0 to keep later tests from
        // inheriting it.
        Settings.calendarType = 0;
    }

    /** Month grids start on the week's first day, also for months that begin on that day or on the last one. */
    @Test
    public void monthGridStartsOnWeekStart() {
        MiniMonthView grid = new MiniMonthView(context);
        // buildDayItems takes day, month (1-based, 9 being September) and year. With
        // weekStartIndex 0 the week starts on Sunday. Sunday 1 September 2024 opens the grid
        // itself, while Saturday 1 June needs 26-31 May before it, putting June 1 at index 6.
        Settings.weekStartIndex = 0;
        ArrayList<DayCell> sept = grid.buildDayItems(context, 1, 9, 2024);   // Sunday 1 September
        assertEquals(1, sept.get(0).day);
        assertEquals(9, sept.get(0).month);
        ArrayList<DayCell> june = grid.buildDayItems(context, 1, 6, 2024);   // Saturday 1 June
        assertEquals(26, june.get(0).day);
        assertEquals(1, june.get(6).day);
        // With weekStartIndex 1 the grid starts on Monday. June then begins on Monday 27 May with
        // June 1 at index 5. Sunday 1 September, the week's last day, needs a full row of August
        // from the 26th.
        Settings.weekStartIndex = 1;
        june = grid.buildDayItems(context, 1, 6, 2024);
        assertEquals(27, june.get(0).day);
        assertEquals(1, june.get(5).day);
        sept = grid.buildDayItems(context, 1, 9, 2024);
        assertEquals(26, sept.get(0).day);
        // weekStartIndex is static, and the month view test's indexes assume the Sunday start.
        Settings.weekStartIndex = 0;
    }

    /** Job 4: the year view shows twelve months and moves by year; the monthly agenda lists twelve months. */
    @Test
    public void yearViewAndMonthlyAgenda() {
        MainActivity main = startMainScreen();
        shadowOf(main).clickMenuItem(R.id.action_year_view);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The menu's intent gets a year extra of 2024 before the screen is built, and the built
        // activity must register itself in App.yearActivity.
        YearActivity year = Robolectric.buildActivity(YearActivity.class, open.putExtra("year", 2024)).setup().get();
        assertEquals(year, App.yearActivity);
        assertEquals(12, year.yearView.months.size());
        // Month views hold 1-based months, so index 2 is March.
        assertEquals(3, year.yearView.months.get(2).selectedMonth);
        assertEquals(2024, year.yearView.months.get(11).selectedYear);
        // The next-year button moves the title and every month view on by one year.
        year.findViewById(R.id.btnNextYear).performClick();
        assertEquals("2025", year.titleView.getText().toString());
        assertEquals(2025, year.yearView.months.get(0).selectedYear);
        // A tapped day opens the day view with the tapped month passed on unchanged, here 2 for
        // February.
        year.onDayTapped(shortDate(2025, 2, 14));
        Intent day = shadowOf(year).getNextStartedActivity();
        assertEquals(GCalendar_DayViewActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(2, day.getIntExtra("month", 0));

        shadowOf(main).clickMenuItem(R.id.action_monthly_agenda);
        // The agenda screen built from the menu's intent must list twelve rows.
        MonthlyAgendaListActivity agenda = Robolectric.buildActivity(MonthlyAgendaListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(12, ((ListView) agenda.findViewById(R.id.lvMonthagenda)).getAdapter().getCount());
    }

    /** The eight-day screen opens on this week (its month was passed 0-based). */
    @Test
    public void eightdayScreenShowsThisWeek() {
        startMainScreen();
        EightdayActivity screen = Robolectric.buildActivity(EightdayActivity.class).setup().get();
        idle();
        // The screen's first fragment is its week page. Both sides go through weekStartOf, so the
        // check holds whichever day of this week the page starts from.
        EightDayFragment page = (EightDayFragment) screen.getSupportFragmentManager().getFragments().get(0);
        Calendar today = Calendar.getInstance();
        assertEquals(MainActivity.weekStartOf(today).getTimeInMillis(),
                MainActivity.weekStartOf(page.getStartCalendar()).getTimeInMillis());
    }

    /**
     * Builds a bare CalendarDate with a 1-based month, the form onDayTapped is given.
     */
    static CalendarDate shortDate(int year, int month, int day) {
        CalendarDate d = new CalendarDate();
        d.year = year;
        d.month = month;
        d.day = day;
        return d;
    }
}
