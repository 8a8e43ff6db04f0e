package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotesIconPickerTest {

    private static View firstIcon(IconPickerDialog picker) {
        GridView grid = picker.mRootView.findViewById(R.id.gridview);
        shadowOf(grid).populateItems();
        return grid.getChildAt(0).findViewById(R.id.image);
    }

    /** Picks an icon on a free tab; on a locked tab the pick is refused and Buy opens the purchase screen. */
    @Test
    public void pickIconAndLockedTabRefuses() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final int[] finished = new int[1];
        IconPickerDialog picker = IconPickerDialog.newInstance(R.string.color_picker_default_title, -1, 5, 2);
        picker.setDismissListener(() -> finished[0]++);
        picker.show(host.getSupportFragmentManager(), "iconNum");
        ShadowLooper.idleMainLooper();

        picker.showPage(3);
        firstIcon(picker).performClick();
        assertEquals(-1, picker.mIconIndex);
        assertEquals(View.VISIBLE, picker.mUnlockMessage.getVisibility());
        picker.mDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());

        picker = IconPickerDialog.newInstance(R.string.color_picker_default_title, -1, 5, 2);
        picker.setDismissListener(() -> finished[0]++);
        picker.show(host.getSupportFragmentManager(), "iconNum");
        ShadowLooper.idleMainLooper();
        picker.showPage(1);
        firstIcon(picker).performClick();
        assertEquals((int) NoteIdRegistry.secondGroupIds.get(0), picker.mIconIndex);
        assertTrue(CalendarUtils.getIconResId(host, picker.mIconIndex) != -1);
        assertTrue(finished[0] > 0);
    }
}
