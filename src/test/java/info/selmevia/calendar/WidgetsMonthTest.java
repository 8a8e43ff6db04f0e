/*
 * Robolectric tests for the month widget: paging through months, the add button, and how two
 * general settings reach the day boxes. The current page is kept in the static
 * MonthWidgetUpdater.monthOffset, which every test starts at zero. The settings test drives
 * AppPreferenceActivity and BasicPrefActivity and changes the day-number size and digit font. It
 * then leaves settings and reads the redrawn widget.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

public class WidgetsMonthTest extends WidgetsTestBase {

    @Before
    public void resetPage() {
        // monthOffset is static, so a page change left by one test would otherwise shift the month
        // shown in the next.
        MonthWidgetUpdater.monthOffset = 0;
    }

    @Test
    public void showsTodaysEventAndPagesByMonth() {
        addEvent("Dentist", today(10), 1);
        View widget = place(MonthWidget.class, R.layout.month_widget);
        // The event added for today at 10:00 must appear somewhere among the widget's texts.
        assertTrue(texts(widget).toString(), texts(widget).contains("Dentist"));
        String thisMonth = text(widget, R.id.tvMonth);

        tap(widget, R.id.btnNext);
        // Next moves the offset to 1 and shows a different month label; Refresh then sets the
        // offset back to 0 and the original label returns.
        assertEquals(1, MonthWidgetUpdater.monthOffset);
        widget = current(MonthWidget.class);
        assertTrue(text(widget, R.id.tvMonth), !text(widget, R.id.tvMonth).equals(thisMonth));

        tap(widget, R.id.btnRefresh);
        assertEquals(0, MonthWidgetUpdater.monthOffset);
        assertEquals(thisMonth, text(current(MonthWidget.class), R.id.tvMonth));
    }

    @Test
    public void addButtonOpensTheEventEditor() {
        View widget = place(MonthWidget.class, R.layout.month_widget);
        Intent started = tapForActivity(widget, R.id.btnAdd);
        assertOpens(ShortcutAddEventActivity.class, started);
        assertEquals("add_dayview", started.getStringExtra("mode"));
    }

    /** General settings: day number size +5 and digit font Serif reach the day boxes; Reset puts the font back. */
    @Test
    public void dayNumberSizeAndDigitFontReachTheDayBoxes() {
        place(MonthWidget.class, R.layout.month_widget);
        // Text size of the first day box before any change, the base that the later +5 sp is
        // measured from.
        float normal = ((TextView) current(MonthWidget.class).findViewById(R.id.tvDayRow1Col1)).getTextSize();
        AppPreferenceActivity prefs = SettingsScreenTest.openSettings();
        SettingsScreenTest.clickHeader(prefs, R.id.header_main_pref);
        ActivityController<BasicPrefActivity> general = Robolectric.buildActivity(BasicPrefActivity.class, shadowOf(prefs).getNextStartedActivity()).setup();
        PreferenceFragment main = (PreferenceFragment) general.get().getFragmentManager().findFragmentById(android.R.id.content);
        SettingsScreenTest.clickPreference(main, Settings.dayBoxFontSizeAdjustmentIndexKey);
        // Item 10 is the choice expected to add 5 sp; the test sets the index back to 5 at the
        // end.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(10);
        SettingsScreenTest.clickPreference(main, "sp_calendar_box_digit_style");
        // Running the pending transaction lets the digit style dialog fragment be found by its
        // tag.
        main.getFragmentManager().executePendingTransactions();
        DigitStyleDialogFragment digits = (DigitStyleDialogFragment) main.getFragmentManager().findFragmentByTag("box_digit_config_dialog");
        digits.fontSpinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        // Reset after choosing item 1 must return the stored font index to 0. Item 2 is chosen
        // afterwards and is what the widget should show.
        digits.resetButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Settings.getInstance(context).getDayFontIndex());
        digits.fontSpinner.setSelection(2);
        ShadowLooper.idleMainLooper();

        // leaving settings redraws the placed widget
        general.pause().stop().destroy();
        prefs.finish();
        ShadowLooper.idleMainLooper();
        TextView day = current(MonthWidget.class).findViewById(R.id.tvDayRow1Col1);
        // Converts 5 sp to pixels with the test display metrics; a scaled density of 2, for
        // example, gives 10 px added to the starting size.
        float fiveSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, context.getResources().getDisplayMetrics());
        assertEquals(normal + fiveSp, day.getTextSize(), 0.01f);
        // The chosen font reaches the day number as a TypefaceSpan on its text, whose family must
        // be serif.
        assertEquals("serif", ((Spanned) day.getText()).getSpans(0, day.length(), TypefaceSpan.class)[0].getFamily());
        // Sets the static size index back to 5, so the +5 sp does not carry into later tests.
        Settings.dayBoxFontSizeAdjustmentIndex = 5;
    }
}
