/*
 * Robolectric tests for the counter widget, whose number is kept in Settings. Button taps go
 * through the shared base, and the widget is read again after each one. The Set path opens the
 * counter settings activity and edits its first row in a dialog. Both the stored value and the
 * widget must then follow the typed number.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class WidgetsCounterTest extends WidgetsTestBase {

    /**
     * Taps a view and returns the widget as drawn after the tap, since the view passed in still
     * holds the old rendering.
     */
    private View press(View widget, int button) {
        tap(widget, button);
        return current(CounterWidget.class);
    }

    @Test
    public void buttonsCountUpAndDownButNotBelowZero() {
        Settings.getInstance(context).setWidgetCounterValue(1);
        View widget = place(CounterWidget.class, R.layout.counter_widget);
        assertEquals("1", text(widget, R.id.tvNumber));

        widget = press(widget, R.id.ivAdd);
        // Tapping the number also counts up: 1, then 2 after add, then 3.
        widget = press(widget, R.id.tvNumber);
        assertEquals("3", text(widget, R.id.tvNumber));

        // Five decrements from 3 would reach −2, but the count stops at 0 and the stored value
        // agrees.
        for (int i = 0; i < 5; i++) {
            widget = press(widget, R.id.ivSub);
        }
        assertEquals("0", text(widget, R.id.tvNumber));
        assertEquals(0, Settings.getInstance(context).getWidgetCounterValue());
    }

    /** Set opens the counter settings; the value typed in its row is what the widget then shows. */
    @Test
    public void setButtonOpensTheCounterSettingsWhereTheValueIsSet() {
        View widget = place(CounterWidget.class, R.layout.counter_widget);
        tap(widget, R.id.ivConfig);
        Intent open = shadowOf(context).getNextStartedActivity();
        assertOpens(ConfigCounterPreferenceActivity.class, open);

        ActivityController<ConfigCounterPreferenceActivity> settings = Robolectric.buildActivity(ConfigCounterPreferenceActivity.class, open).setup();
        ListView rows = settings.get().getListView();
        // The rows are inflated first, so that getChildAt(0), the value row, exists for the click.
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("42");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The widget is checked only after the settings activity is paused, the step after which
        // its redraw is expected.
        settings.pause();

        assertEquals(42, Settings.getInstance(context).getWidgetCounterValue());
        assertEquals("42", text(current(CounterWidget.class), R.id.tvNumber));
    }
}
