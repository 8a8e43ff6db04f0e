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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

public class WidgetsMonthTest extends WidgetsTestBase {

    @Before
    public void resetPage() {
        MonthWidgetUpdater.monthOffset = 0;
    }

    @Test
    public void showsTodaysEventAndPagesByMonth() {
        addEvent("Dentist", today(10), 1);
        View widget = place(MonthWidget.class, R.layout.month_widget);
        assertTrue(texts(widget).toString(), texts(widget).contains("Dentist"));
        String thisMonth = text(widget, R.id.tvMonth);

        tap(widget, R.id.btnNext);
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
        float normal = ((TextView) place(MonthWidget.class, R.layout.month_widget).findViewById(R.id.tvDayRow1Col1)).getTextSize();
        PreferenceFragment main = SettingsDialogsTest.generalSettings();
        SettingsScreenTest.clickPreference(main, Settings.dayBoxFontSizeAdjustmentIndexKey);
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(10);
        SettingsScreenTest.clickPreference(main, "sp_calendar_box_digit_style");
        main.getFragmentManager().executePendingTransactions();
        DigitStyleDialogFragment digits = (DigitStyleDialogFragment) main.getFragmentManager().findFragmentByTag("box_digit_config_dialog");
        digits.fontSpinner.setSelection(2);
        ShadowLooper.idleMainLooper();

        TextView day = place(MonthWidget.class, R.layout.month_widget).findViewById(R.id.tvDayRow1Col1);
        float fiveSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, context.getResources().getDisplayMetrics());
        assertEquals(normal + fiveSp, day.getTextSize(), 0.01f);
        assertEquals("serif", ((Spanned) day.getText()).getSpans(0, day.length(), TypefaceSpan.class)[0].getFamily());

        digits.resetButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Settings.getInstance(context).getDayFontIndex());
        Settings.dayBoxFontSizeAdjustmentIndex = 5;
    }
}
