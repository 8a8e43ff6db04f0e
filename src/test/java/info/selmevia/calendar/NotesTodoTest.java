package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotesTodoTest {

    /**
     * Fixed widget id under which every item in these tests is stored.
     */
    private static final int WIDGET = 77;

    private static ArrayList<ItemState> stored() {
        Application app = RuntimeEnvironment.getApplication();
        // A new helper is built on each call, so every assertion reads what was last written to
        // the database.
        return CalendarUtils.stringToPoints(new TodoDatabaseHelper(app).getTodoByWidgetId(WIDGET).weekday);
    }

    /** Opens a widget's list in add mode, adds and ticks an item, renames it, sets its progress, and sees the list change. */
    @Test
    public void addTickAndRenameItem() {
        Application app = RuntimeEnvironment.getApplication();
        // The "add" mode opens the list with focus in the new-item field.
        Intent open = new Intent(app, PointActivity.class).putExtra("id", WIDGET).putExtra("mode", "add");
        ActivityController<PointActivity> c = Robolectric.buildActivity(PointActivity.class, open).setup();
        PointActivity list = c.get();
        assertTrue(list.newPointEdit.hasFocus());

        list.newPointEdit.setText("Water the plants");
        list.findViewById(R.id.btnAddPoint).performClick();
        ListView rows = list.findViewById(R.id.lvPoints);
        // populateItems has the shadow lay out the rows, so child rows exist for getChildAt.
        shadowOf(rows).populateItems();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Water the plants", stored().get(0).text);

        // Ticking the row's cbDone check box sets hasAlarm, which serves as the done flag in this
        // list.
        rows.getChildAt(0).findViewById(R.id.cbDone).performClick();
        assertTrue(stored().get(0).hasAlarm);

        // A plain row click starts PointUpdateTitleActivity; the list is paused while that dialog
        // activity runs.
        shadowOf(rows).performItemClick(0);
        Intent rename = shadowOf(app).getNextStartedActivity();
        assertEquals(PointUpdateTitleActivity.class.getName(), rename.getComponent().getClassName());
        c.pause();
        Robolectric.buildActivity(PointUpdateTitleActivity.class, rename).setup();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtTitle)).setText("Water the roses");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        c.resume();
        assertEquals("Water the roses", list.points.get(0).text);
        assertEquals("Water the roses", stored().get(0).text);

        shadowOf(rows).populateItems();
        // The long-click listener is called directly for row 0, which starts
        // PointUpdateProgressActivity.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        Intent progress = shadowOf(app).getNextStartedActivity();
        c.pause();
        Robolectric.buildActivity(PointUpdateProgressActivity.class, progress).setup();
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(40);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        c.resume();
        shadowOf(rows).populateItems();
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.tvPercent).getVisibility());
        assertEquals(40, stored().get(0).position);
        assertFalse(stored().get(0).hasAlarm);
    }

    /** A plain tap on a widget row ticks the item, a second tap unticks it; a tap or edit past the end changes nothing. */
    @Test
    public void widgetRowTapTogglesItem() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(PointActivity.class, new Intent().putExtra("id", WIDGET)).setup().get()
                .addPoint("Call mum");
        // Each pass sends one tap: the first ticks the item and the second unticks it.
        for (boolean expected : new boolean[]{true, false}) {
            // The receiver turns a tap at position 0 into a service start; Robolectric only queues
            // it, so the test runs onHandleIntent itself.
            new PointWidgetActionReceiver().onReceive(app,
                    new Intent().putExtra("position", 0).putExtra("appWidgetId", WIDGET));
            Intent service = shadowOf(app).getNextStartedService();
            Robolectric.buildIntentService(PointCheckIntentService.class, service).get().onHandleIntent(service);
            assertEquals(expected, stored().get(0).hasAlarm);
        }
        // Position 5 is past the only item, so the service leaves the list as it was: one unticked
        // item.
        Intent past = new Intent().putExtra("position", 5).putExtra("appWidgetId", WIDGET);
        Robolectric.buildIntentService(PointCheckIntentService.class, past).get().onHandleIntent(past);
        assertFalse(stored().get(0).hasAlarm);
        assertEquals(1, stored().size());
        // The progress and title activities, given the same stale position, finish during setup.
        Intent staleProgress = new Intent(app, PointUpdateProgressActivity.class).putExtra("position", 5).putExtra("appWidgetId", WIDGET);
        assertTrue(Robolectric.buildActivity(PointUpdateProgressActivity.class, staleProgress).setup().get().isFinishing());
        Intent staleTitle = new Intent(app, PointUpdateTitleActivity.class).putExtra("position", 5).putExtra("appWidgetId", WIDGET);
        assertTrue(Robolectric.buildActivity(PointUpdateTitleActivity.class, staleTitle).setup().get().isFinishing());
    }
}
