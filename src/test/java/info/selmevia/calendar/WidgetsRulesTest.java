/*
 * Exercises calendar rules directly, without placing a widget: where the month grid starts and how
 * it pages, week numbering under two methods, the private good-hour slot mapping, holiday labels
 * and marks from the lunar tables, Julian day numbers, which editor a point-row tap opens, and
 * moon phases. The tests share state through static fields of Settings and the updaters, and some
 * of them set those fields back at their end.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

public class WidgetsRulesTest extends WidgetsTestBase {

    /**
     * The month printed is the one DayCell holds, and the assertions below show it counts from 1:
     * September is 9.
     */
    private static String first(ArrayList<DayCell> cells) {
        DayCell c = cells.get(0);
        return c.year + "-" + c.month + "-" + c.day;
    }

    @Test
    public void monthGridStartsOnTheFirstWeekdayAndPagesByMonth() {
        MonthWidgetUpdater grid = new MonthWidgetUpdater();
        // With weekStartIndex 0, weeks start on Sunday. 1 September 2024 is a Sunday, so the grid
        // opens on the 1st itself.
        Settings.weekStartIndex = 0;
        MonthWidgetUpdater.monthOffset = 0;
        assertEquals("2024-9-1", first(grid.buildMonthCells(context, 15, 9, 2024)));
        // Offset 1 shows October 2024, which begins on a Tuesday. The grid backs up to Sunday 29
        // September and runs to 2 November: 2 + 31 + 2 = 35 cells, five rows.
        MonthWidgetUpdater.monthOffset = 1;
        ArrayList<DayCell> october = grid.buildMonthCells(context, 15, 9, 2024);
        assertEquals("2024-9-29", first(october));
        assertEquals(35, october.size());
        // With weekStartIndex 1 Monday comes first, so the September grid starts on Monday 26
        // August.
        Settings.weekStartIndex = 1;
        MonthWidgetUpdater.monthOffset = 0;
        assertEquals("2024-8-26", first(grid.buildMonthCells(context, 15, 9, 2024)));
        Settings.weekStartIndex = 0;
    }

    @Test
    public void weekNumberFollowsTheChosenMethod() {
        // 1 January 2021 is a Friday, and 3 January is the Sunday after it.
        Calendar newYear2021 = CalendarUtils.toCalendar(1, Calendar.JANUARY, 2021);
        Calendar sunday = CalendarUtils.toCalendar(3, Calendar.JANUARY, 2021);
        // Under the first-Thursday method both days are in week 53, because the week holding them
        // has its Thursday on 31 December 2020.
        Settings.weekNumMethodIndex = EventUtils.weekNumFirstThursday;
        assertEquals(53, CalendarUtils.getWeekOfYear(newYear2021));
        assertEquals(53, CalendarUtils.getWeekOfYear(sunday));
        // Counting from 1 January, that day is week 1, and Sunday 3 January opens week 2.
        Settings.weekNumMethodIndex = EventUtils.weekNumJan1;
        assertEquals(1, CalendarUtils.getWeekOfYear(newYear2021));
        assertEquals(2, CalendarUtils.getWeekOfYear(sunday));
        Settings.weekNumMethodIndex = EventUtils.weekNumNone;
    }

    @Test
    public void goodHourSlotsRunFromElevenAtNight() throws Exception {
        // hourToSlot is private and static, so it is reached by reflection and invoked with a null
        // receiver. The results show two-hour slots numbered from 1: the first covers 23 and 0,
        // and the twelfth ends at 22.
        Method slot = GoodhourWidgetUpdater.class.getDeclaredMethod("hourToSlot", int.class);
        slot.setAccessible(true);
        assertEquals(1, slot.invoke(null, 23));
        assertEquals(1, slot.invoke(null, 0));
        assertEquals(2, slot.invoke(null, 1));
        assertEquals(12, slot.invoke(null, 22));
    }

    @Test
    public void dayLabelsTakeTheRegionsHolidaysAndTheirMarks() {
        // With calendarType 1, resolveDayLabel reads the lunar holiday tables. The cache is
        // cleared before and after, so the entries put here stay in this test.
        Settings.calendarType = 1;
        LunarDate.clearCache();
        LunarDate.prepareYear(2025);
        // The cases below show what a leading mark does. "*" makes the day a workday and not a
        // holiday; "#" sets weekStartSunday and is dropped from the label.
        LunarDate.holidayNames.put("2025/1/4", "*Make-up working day");
        LunarDate.holidayNames.put("2025/1/5", "#Memorial day");

        // For 1 January the prepared holiday name replaces the passed text and lunarEnabled is
        // set.
        DatePickerOptions newYear = EventUtils.resolveDayLabel("初二", 1, Calendar.JANUARY, 2025, "初二", false);
        assertEquals("一月一日", newYear.label);
        assertTrue(newYear.lunarEnabled && !newYear.notifyEnabled && !newYear.weekStartSunday);
        assertTrue(CalendarUtils.isHoliday(1, Calendar.JANUARY, 2025));

        assertTrue(EventUtils.resolveDayLabel("", 4, Calendar.JANUARY, 2025, "", false).notifyEnabled);
        assertTrue(CalendarUtils.isWorkday(4, Calendar.JANUARY, 2025));
        assertFalse(CalendarUtils.isHoliday(4, Calendar.JANUARY, 2025));

        DatePickerOptions memorial = EventUtils.resolveDayLabel("", 5, Calendar.JANUARY, 2025, "", false);
        assertEquals("Memorial day", memorial.label);
        assertTrue(memorial.weekStartSunday);

        // A day with no holiday entry keeps the passed text.
        DatePickerOptions plain = EventUtils.resolveDayLabel("初三", 2, Calendar.JANUARY, 2025, "初三", false);
        assertEquals("初三", plain.label);
        assertFalse(plain.lunarEnabled);

        // With calendarType 0 the passed text comes back unchanged, even on 1 January.
        Settings.calendarType = 0;
        assertEquals("x", EventUtils.resolveDayLabel("x", 1, Calendar.JANUARY, 2025, "", false).label);
        LunarDate.clearCache();
    }

    @Test
    public void julianDayNumbersRoundTrip() {
        // 2460677 is the Julian day number of 1 January 2025. fromDayNumber must return the same
        // instant that toCalendar gives in the default zone.
        assertEquals(2460677, CalendarUtils.toDayNumber(1, Calendar.JANUARY, 2025));
        Calendar back = CalendarUtils.fromDayNumber(2460677);
        assertEquals(CalendarUtils.toCalendar(1, Calendar.JANUARY, 2025).getTimeInMillis(), back.getTimeInMillis());
        // The start and end day numbers are passed as strings: different days make the event
        // multi-day, and equal days do not.
        assertTrue(CalendarUtils.isMultiDayEvent(context, 0, 0, "2460677", "2460678"));
        assertFalse(CalendarUtils.isMultiDayEvent(context, 0, 0, "2460677", "2460677"));
    }

    @Test
    public void pointRowTapsOpenTheEditorsTheirModeAsks() {
        // Each onReceive below copies these row extras and adds one mode flag.
        Intent row = new Intent().putExtra("position", 2).putExtra("appWidgetId", 9);
        PointWidgetActionReceiver receiver = new PointWidgetActionReceiver();

        receiver.onReceive(context, new Intent(row).putExtra("percentageMode", true));
        // getNextStartedActivity takes the intent off Robolectric's list, so the null check
        // further down sees only what the quick-edit-off tap started.
        Intent progress = org.robolectric.Shadows.shadowOf(context).getNextStartedActivity();
        assertOpens(PointUpdateProgressActivity.class, progress);
        assertEquals(2, progress.getIntExtra("position", -1));

        // With quick edit off, an edit-mode tap starts no activity. With it on, the title editor
        // opens.
        Settings.getInstance(context).setQuickEdit(false);
        receiver.onReceive(context, new Intent(row).putExtra("editMode", true));
        assertEquals(null, org.robolectric.Shadows.shadowOf(context).getNextStartedActivity());
        Settings.getInstance(context).setQuickEdit(true);
        receiver.onReceive(context, new Intent(row).putExtra("editMode", true));
        assertOpens(PointUpdateTitleActivity.class, org.robolectric.Shadows.shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void moonPhaseFollowsTheLunation() {
        // Phase 4 is the one named Full moon in the US locale that the base class sets.
        assertEquals(0, CalendarUtils.getMoonPhase(2024, 4, 8));
        assertEquals(4, CalendarUtils.getMoonPhase(2024, 4, 23));
        assertEquals("Full moon", CalendarUtils.getMoonPhaseName(context, 2024, 4, 23));
    }
}
