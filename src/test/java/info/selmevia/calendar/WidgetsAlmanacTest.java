/*
 * Robolectric tests for the good-hour and lucky-direction widgets and their configure activities.
 * Each test either places a widget through the shared base class and reads its rendered views, or
 * starts a configure activity with widget id 7 and reads its result code and latest toast. The
 * expected values are worked out separately from AlmanacCalculator and ChineseCalendarTables for
 * the same moment. The zh-rTW qualifier switches to the locale that the configure steps accept.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeSet;

public class WidgetsAlmanacTest extends WidgetsTestBase {

    /**
     * Resolves a view id from its resource name, so numbered views such as tvST1 to tvST12 can be
     * reached in a loop.
     */
    private int id(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    @Test
    public void goodHourWidgetMarksNowAndTheGoodHours() {
        // placed again if an hour began while it was drawn, so that the widget and the test read the same hour
        Calendar now;
        View widget;
        do {
            now = Calendar.getInstance();
            widget = place(GoodhourWidget.class, R.layout.goodhour_widget);
        } while (now.get(Calendar.HOUR_OF_DAY) != Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        // Slot 1 is labelled from hour 23 and slot 7 from hour 11, matching the hour-to-slot
        // mapping used below.
        assertEquals("23", text(widget, "tvTime1"));
        assertEquals("11", text(widget, "tvTime7"));

        int hour = now.get(Calendar.HOUR_OF_DAY);
        // At hour 23 the almanac is read for the next date, so slot 1, which starts at 23, is
        // judged by the coming day.
        if (hour == 23) {
            now.add(Calendar.DATE, 1);
        }
        TreeSet<Integer> goodSlots = new TreeSet<>();
        for (int h : new AlmanacCalculator().getAlmanacInfo(now).getLuckyIndices()) {
            // Maps an hour to its two-hour slot numbered 1 to 12: hour 23 gives 0/2+1 = 1, hour 0
            // gives 1/2+1 = 1, and hour 11 gives 12/2+1 = 7. Two good hours in one slot collapse
            // into one set entry.
            goodSlots.add((h + 1) % 24 / 2 + 1);
        }
        TreeSet<Integer> shown = new TreeSet<>();
        for (int slot = 1; slot <= 12; slot++) {
            // Every slot labelled Good must also show its dot, and the set of those slots must
            // equal the computed set exactly.
            if (text(widget, "tvST" + slot).equals("Good")) {
                shown.add(slot);
                assertEquals(View.VISIBLE, widget.findViewById(id("tvTimeDot" + slot)).getVisibility());
            }
        }
        assertEquals(goodSlots, shown);
        // The dot for the current slot is shown whether or not that slot is good. At 14:00,
        // (14+1)%24/2+1 gives slot 8.
        assertEquals(View.VISIBLE, widget.findViewById(id("tvTimeDot" + ((hour + 1) % 24 / 2 + 1))).getVisibility());
        assertOpens(AgeActivity.class, tapForActivity(widget, R.id.holderLayout));
    }

    private Activity configure(Class<? extends Activity> activity) {
        // A configure activity must echo this widget id back in its result; 7 is only a value to
        // check on return.
        Intent intent = new Intent(context, activity).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void goodHourConfigureStepRefusesOthersThanChineseUsers() {
        Activity config = configure(GoodhourWidgetConfigActivity.class);
        // Under the default test locale the configure step cancels and explains why with a toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        assertEquals("This widget is for Chinese calendar users only.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void goodHourConfigureStepNeedsThePurchase() {
        Activity config = configure(GoodhourWidgetConfigActivity.class);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        assertEquals(context.getString(R.string.premium_feature), ShadowToast.getTextOfLatestToast());

        // Once the purchase flag is stored, a second launch succeeds and returns the same widget
        // id.
        Settings.getInstance(context).setBuyGoodHourWidget(true);
        config = configure(GoodhourWidgetConfigActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(7, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void luckyWidgetPlacesTheFiveDirectionsForChineseUsers() {
        Activity config = configure(LuckyWidgetConfigActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        View widget = place(LuckyWidget.class, R.layout.lucky_widget);
        String[] sectors = ChineseCalendarTables.getSectorInfo(
                new AlmanacCalculator().getAlmanacInfo(Calendar.getInstance()).directionIndex);
        String wealthCell = text(widget, "tv" + sectors[0]);
        assertTrue(wealthCell, wealthCell.contains(context.getString(R.string.choi_short)));
        // The other four short labels only need to appear somewhere among the widget's texts, not
        // in a fixed cell.
        String all = texts(widget).toString();
        for (int s : new int[] {R.string.fook_short, R.string.hey_short, R.string.qperson1_short, R.string.qperson2_short}) {
            assertTrue(all, all.contains(context.getString(s)));
        }
    }
}
