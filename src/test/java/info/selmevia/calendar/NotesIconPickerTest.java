/*
 * Robolectric tests for IconPickerDialog, reached the way a user reaches it from the month
 * widget's quick add. openFromQuickAdd prepares the provider and resources and starts
 * MonthWidgetQuickAddActivity. It then idles the main looper so the "addquick_dialog" fragment is
 * shown, clicks its icon button and returns the picker found under the tag "iconNum". The
 * quick-add dialog is handed back through a one-element array so tests can check the icon it
 * receives.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotesIconPickerTest {

    /**
     * populateItems has the adapter create the grid's children, since no real layout pass happens;
     * child 0 is the first icon on the current page.
     */
    private static View firstIcon(IconPickerDialog picker) {
        GridView grid = picker.mRootView.findViewById(R.id.gridview);
        shadowOf(grid).populateItems();
        return grid.getChildAt(0).findViewById(R.id.image);
    }

    /** The quick-add dialog's icon button opens the picker, as from the month widget's quick add. */
    private static IconPickerDialog openFromQuickAdd(QuickAddEventDialog[] quickAdd) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        CalendarProviderSetup.install(app);
        // The main screen or a widget update has loaded the date formats by then.
        CalendarService.initResources(app);
        MonthWidgetQuickAddActivity host = Robolectric.buildActivity(MonthWidgetQuickAddActivity.class,
                new Intent(app, MonthWidgetQuickAddActivity.class)).setup().get();
        // The quick-add dialog is shown through the fragment manager, so it can only be found by
        // tag after the looper runs.
        ShadowLooper.idleMainLooper();
        quickAdd[0] = (QuickAddEventDialog) host.getSupportFragmentManager().findFragmentByTag("addquick_dialog");
        quickAdd[0].iconButton.performClick();
        ShadowLooper.idleMainLooper();
        return (IconPickerDialog) host.getSupportFragmentManager().findFragmentByTag("iconNum");
    }

    /** Picks an icon for a new event; on a locked tab the pick is refused and Buy opens the purchase screen. */
    @Test
    public void pickIconAndLockedTabRefuses() {
        QuickAddEventDialog[] quickAdd = new QuickAddEventDialog[1];
        IconPickerDialog picker = openFromQuickAdd(quickAdd);
        // Page 3 is a locked set: clicking its first icon leaves mIconIndex at -1 and shows the
        // unlock message.
        picker.showPage(3);
        firstIcon(picker).performClick();
        assertEquals(-1, picker.mIconIndex);
        assertEquals(View.VISIBLE, picker.mUnlockMessage.getVisibility());
        // The positive button is Buy; it must start UpgradeActivity.
        picker.mDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());

        // Reopening gives a new picker instance, so it is looked up by tag again.
        quickAdd[0].iconButton.performClick();
        ShadowLooper.idleMainLooper();
        picker = (IconPickerDialog) quickAdd[0].getActivity().getSupportFragmentManager().findFragmentByTag("iconNum");
        // Page 1 is open and its first icon is secondGroupIds.get(0); the pick must reach both the
        // picker and the quick-add dialog's iconNum.
        picker.showPage(1);
        firstIcon(picker).performClick();
        ShadowLooper.idleMainLooper();
        int icon = NoteIdRegistry.secondGroupIds.get(0);
        assertEquals(icon, picker.mIconIndex);
        assertEquals(icon, quickAdd[0].iconNum);
    }

    /** The tab labels "Set 1" to "Set 4" read on the dialog's own background. */
    @Test
    public void tabLabelsReadOnTheDialog() {
        IconPickerDialog picker = openFromQuickAdd(new QuickAddEventDialog[1]);
        // The dialog window's background is an InsetDrawable wrapping a GradientDrawable, whose
        // color is the dialog's background.
        InsetDrawable frame = (InsetDrawable) picker.mDialog.getWindow().getDecorView().getBackground();
        int background = ((GradientDrawable) frame.getDrawable()).getColor().getDefaultColor();
        // The tab buttons are the siblings of mType1Button in one parent.
        ViewGroup tabs = (ViewGroup) picker.mType1Button.getParent();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // 4.5:1 is the WCAG AA contrast minimum for normal-size text.
            assertTrue(ColorUtils.calculateContrast(((android.widget.Button) tabs.getChildAt(i)).getCurrentTextColor(), background) >= 4.5);
        }
    }
}
