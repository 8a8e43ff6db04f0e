/*
 * Robolectric tests cover three date dialogs: the go-to-date dialog, the year picker and the
 * calendar date picker. Each test opens a dialog over the started main screen, types or picks a
 * value and presses a button. It then checks whether the dialog stays open and what it reports or
 * selects.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CoreDateDialogsTest extends CoreTestBase {

    /** Job 5: a typed year out of range is clamped and the dialog stays; an allowed one, the earliest too, is gone to. */
    @Test
    public void goToDateClampsTypedYear() {
        MainActivity main = startMainScreen();
        main.goToDate(at(2026, Calendar.DECEMBER, 16, 0));
        // The menu item opens a GoToDateDialog, fetched as the latest dialog; findYearPicker runs
        // before yearEdit is touched.
        shadowOf(main).clickMenuItem(R.id.action_go_to_date);
        GoToDateDialog dialog = (GoToDateDialog) ShadowDialog.getLatestDialog();
        idle();
        dialog.findYearPicker();
        dialog.yearEdit.setText("1800");
        // 1800 is below the picker's minimum, so OK keeps the dialog open and rewrites the field
        // to the minimum date's year instead of going anywhere.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(String.valueOf(dialog.getYearOf(dialog.getDatePicker().getMinDate())), dialog.yearEdit.getText().toString());

        // 1905 is accepted and keeps the month and day of 16 December 2026. The dialog closes, and
        // both the pager page and the current week fragment move to the week of 16 December 1905.
        dialog.yearEdit.setText("1905");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        Calendar selected = AppState.selectedDate.calendar;
        assertEquals(at(1905, Calendar.DECEMBER, 16, 0).getTimeInMillis(), selected.getTimeInMillis());
        assertEquals(main.pageOf(selected), main.weekPager.getCurrentItem());
        assertEquals(MainActivity.weekStartOf(selected).getTimeInMillis(), AppSettings.currentEightDayFragment.getStartCalendar().getTimeInMillis());
    }

    /** Job 5: the year picker clamps to its range before it reports. */
    @Test
    public void yearPickerClampsThenReports() {
        MainActivity main = startMainScreen();
        final List<Integer> years = new ArrayList<Integer>();
        // The listener only records years, so the list shows how many reports were made and with
        // which values.
        YearPickerDialog dialog = new YearPickerDialog(main, 2024, new YearPickerDialog.OnYearSelectedListener() {
            @Override
            public void onYearSelected(int year) {
                years.add(year);
            }
        });
        dialog.show();
        idle();
        // 1950 lies below the range, so the picker is set to 1961, the dialog stays open and
        // nothing is reported. 2001 is then reported once, and the dialog closes.
        dialog.yearEditText.setText("1950");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(1961, dialog.yearPicker.getValue());
        dialog.yearEditText.setText("2001");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(2001), years);
        assertFalse(dialog.isShowing());
    }

    /** Job 5: OK reports the date once; the view switch stores the choice and asks the host to reopen. */
    @Test
    public void datePickerReportsOnceAndSwitchesView() {
        MainActivity main = startMainScreen();
        final List<int[]> set = new ArrayList<int[]>();
        final int[] reopened = {0};
        DatePickerDialog.OnDateSetListener listener = (view, y, m, d) -> set.add(new int[]{y, m, d});
        CalendarDatePickerDialog dialog = new CalendarDatePickerDialog(main, listener, 2024, 1, 29);
        dialog.show();
        idle();
        // OK with no change must report exactly once, with the day 29 given to the constructor.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, set.size());
        assertEquals(29, set.get(0)[2]);

        // The setting is stored before the dialog is built, so the dialog opens in calendar view,
        // which its toolbar menu shows as checked.
        Settings.getInstance(context).setUseDatePickerCalendarView(true);
        dialog = new CalendarDatePickerDialog(main, listener, 2024, 1, 29);
        dialog.listener = () -> reopened[0]++;
        dialog.show();
        idle();
        Toolbar toolbar = dialog.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_date_picker_calendar_view).isChecked());
        // Choosing spinner view must store false in Settings.useDatePickerCalendarView, close the
        // dialog and call its listener once. The main looper is advanced 700 ms before these
        // checks.
        toolbar.getMenu().performIdentifierAction(R.id.action_date_picker_spinner_view, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(Settings.useDatePickerCalendarView);
        assertFalse(dialog.isShowing());
        assertEquals(1, reopened[0]);
    }
}
