package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class WidgetsCounterTest extends WidgetsTestBase {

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
        widget = press(widget, R.id.tvNumber);
        assertEquals("3", text(widget, R.id.tvNumber));

        for (int i = 0; i < 5; i++) {
            widget = press(widget, R.id.ivSub);
        }
        assertEquals("0", text(widget, R.id.tvNumber));
        assertEquals(0, Settings.getInstance(context).getWidgetCounterValue());
    }

    @Test
    public void setButtonOpensTheCounterSettings() {
        View widget = place(CounterWidget.class, R.layout.counter_widget);
        tap(widget, R.id.ivConfig);
        assertOpens(ConfigCounterPreferenceActivity.class, shadowOf(context).getNextStartedActivity());
    }
}
