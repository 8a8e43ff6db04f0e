/*
 * Drives the sticky-note editor from a tap on a placed widget, then checks its edits against the
 * NoteDatabase record stored under that widget's id. openNoteFromWidget is the shared entry point
 * that the voice memo test also uses. It creates a widget through the shadow AppWidgetManager,
 * clicks the widget, and builds StickynoteEditActivity from the intent the click queued, handing
 * the new widget id back through a one-element array. Records are read with a fresh NoteDatabase
 * after a pause or a click, so the assertions see what the editor wrote. One test flips the static
 * Settings.buyStickynoteConfig and resets it in a finally block.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotesStickynoteTest {

    /** Places a sticky-note widget and opens its editor the way a tap on the widget does. */
    static ActivityController<StickynoteEditActivity> openNoteFromWidget(int[] widgetIdOut) {
        Context context = RuntimeEnvironment.getApplication();
        CalendarService.initialize(context);
        // The shadow returns the new widget's id, and that id is the key later getRecord calls use
        // for this note.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context))
                .createWidget(StickynoteWidget.class, R.layout.stickynote_widget_normal);
        widgetIdOut[0] = widgetId;
        // The click fires the widget's pending intent; Robolectric queues the started activity
        // instead of launching it, and the next line reads it from that queue.
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId)
                .findViewById(R.id.holderLayout).performClick();
        Intent edit = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(StickynoteEditActivity.class.getName(), edit.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the editor is ready for clicks when
        // it is returned.
        return Robolectric.buildActivity(StickynoteEditActivity.class, edit).setup();
    }

    /** Edits the note, pins it to the status bar, unpins it, and closes a pinned note from its notification. */
    @Test
    public void editPinAndUnpinNote() {
        int[] id = new int[1];
        ActivityController<StickynoteEditActivity> c = openNoteFromWidget(id);
        StickynoteEditActivity edit = c.get();
        NotificationManager nm = edit.getSystemService(NotificationManager.class);

        edit.mainEditText.setText("Buy milk");
        edit.findViewById(R.id.action_pin).performClick(); // on the action bar, not in the overflow
        assertTrue(edit.isPinned());
        // The pinned notification's id is 10012 plus the widget id, so widget 1 would be notified
        // under 10013 and each note gets its own notification.
        assertNotNull(shadowOf(nm).getNotification(10012 + id[0]));
        // The record is read only after pause(), the point at which this test expects the editor
        // to have saved.
        c.pause();
        StickynoteRecord stored = new NoteDatabase(edit).getRecord(id[0]);
        // The record's color field holds the note text, and its tag starts with "1" while the note
        // is pinned; once the close receiver has run, the tag is empty.
        assertEquals("Buy milk", stored.color);
        assertTrue(stored.tag.startsWith("1"));

        // clickMenuItem reaches the same action_pin handler as the toolbar button, so a second
        // press unpins the note and cancels its notification.
        c.resume();
        shadowOf(edit).clickMenuItem(R.id.action_pin);
        assertFalse(edit.isPinned());
        assertNull(shadowOf(nm).getNotification(10012 + id[0]));

        shadowOf(edit).clickMenuItem(R.id.action_pin);
        c.pause();
        // The receiver is called directly with the widget id under the "id" extra; it clears the
        // stored tag and removes the notification.
        new CloseStickynoteReceiver().onReceive(edit, new Intent().putExtra("id", id[0]));
        assertEquals("", new NoteDatabase(edit).getRecord(id[0]).tag);
        assertNull(shadowOf(nm).getNotification(10012 + id[0]));
    }

    /** Done, on the action bar, saves the note and closes the editor. */
    @Test
    public void doneSavesAndCloses() {
        int[] id = new int[1];
        StickynoteEditActivity edit = openNoteFromWidget(id).get();
        edit.mainEditText.setText("Call home");
        // Done both saves and finishes, with no pause step needed before the record is read.
        edit.findViewById(R.id.action_ok).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("Call home", new NoteDatabase(edit).getRecord(id[0]).color);
    }

    /** The note settings stay locked while unpaid, and Buy opens the purchase screen. */
    @Test
    public void noteSettingsLockedUntilBought() {
        StickynoteEditActivity edit = openNoteFromWidget(new int[1]).get();
        // The config dialog is a fragment, so the looper is idled to let it be built before
        // getDialog() is read.
        shadowOf(edit).clickMenuItem(R.id.action_config);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) edit.configDialog.getDialog();
        assertFalse(((Spinner) dialog.findViewById(R.id.spinnerStickynoteBgColor)).isEnabled());
        // While the settings are unpaid, the positive button starts UpgradeActivity, read here
        // from the application's started-activity queue.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Once bought (set here by the test alone), a chosen background colour is applied and saved. */
    @Test
    public void boughtSettingsChangeTheNote() {
        int[] id = new int[1];
        StickynoteEditActivity edit = openNoteFromWidget(id).get();
        // The flag is set before the config dialog is built so the dialog sees it; finally resets
        // it because the static would leak into other tests.
        Settings.buyStickynoteConfig = true;
        try {
            shadowOf(edit).clickMenuItem(R.id.action_config);
            ShadowLooper.idleMainLooper();
            Spinner background = ((AlertDialog) edit.configDialog.getDialog()).findViewById(R.id.spinnerStickynoteBgColor);
            assertTrue(background.isEnabled());
            // The selection listener runs on the next looper pass; index 3 is expected to store
            // "#B3E5FC" in the record's location field.
            background.setSelection(3);
            ShadowLooper.idleMainLooper();
            assertEquals("#B3E5FC", new NoteDatabase(edit).getRecord(id[0]).location);
        } finally {
            Settings.buyStickynoteConfig = false;
        }
    }

    /** A note left by a removed widget can be restored into this widget's note. */
    @Test
    public void restoreOrphanedNote() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((Application) context).grantPermissions(PermissionUtils.getLegacyStoragePermissions());
        NoteDatabase db = new NoteDatabase(context);
        StickynoteRecord orphan = new StickynoteRecord(0);
        // The orphan's title holds the id "4999", not the widget created below, and its color
        // holds the text to restore.
        orphan.title = "4999";
        orphan.color = "Old shopping list";
        orphan.source = "";
        db.addRecord(orphan);

        int[] id = new int[1];
        StickynoteEditActivity edit = openNoteFromWidget(id).get();
        shadowOf(edit).clickMenuItem(R.id.action_restore_note);
        // Accepting the list dialog opens a confirmation dialog; accepting that copies the
        // orphan's text into both the editor and this widget's record.
        AlertDialog list = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Old shopping list", edit.mainEditText.getText().toString());
        assertEquals("Old shopping list", new NoteDatabase(context).getRecord(id[0]).color);
    }

    /** The widget's configure step moves a stale note stored under the new widget's id to a free id. */
    @Test
    public void configureStepMovesStaleNoteAway() {
        Context context = RuntimeEnvironment.getApplication();
        NoteDatabase db = new NoteDatabase(context);
        StickynoteRecord stale = new StickynoteRecord(0);
        stale.title = "12";
        stale.color = "From an old widget";
        db.addRecord(stale);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 12);
        // The configure intent names id 12, the same id the stale record uses; setup() runs the
        // conflict step, which ends with RESULT_OK.
        StickynoteFirstTimeConflictResolutionActivity step = Robolectric
                .buildActivity(StickynoteFirstTimeConflictResolutionActivity.class, configure).setup().get();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(step).getResultCode());
        assertNull(db.getRecord(12));
        // The moved note keeps its text; its new id, kept in title as a string, must lie in
        // 13..5001.
        StickynoteRecord moved = db.getAllNotes().get(0);
        assertTrue(Integer.parseInt(moved.title) > 12 && Integer.parseInt(moved.title) <= 5001);
        assertEquals("From an old widget", moved.color);
    }

    /** Spoken text replaces the note; copy puts the note on the clipboard. */
    @Test
    public void speechInputAndCopy() {
        StickynoteEditActivity edit = openNoteFromWidget(new int[1]).get();
        // action_voice starts recognition for a result; receiveResult feeds back a one-entry
        // EXTRA_RESULTS list, and that text replaces note.color.
        shadowOf(edit).clickMenuItem(R.id.action_voice);
        Intent speech = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        java.util.ArrayList<String> heard = new java.util.ArrayList<>();
        heard.add("Pick up the parcel");
        shadowOf(edit).receiveResult(speech, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("Pick up the parcel", edit.note.color);
        // Copy puts the current note text on the system clipboard as the first item of the primary
        // clip.
        shadowOf(edit).clickMenuItem(R.id.action_copy);
        android.content.ClipboardManager clipboard = edit.getSystemService(android.content.ClipboardManager.class);
        assertEquals("Pick up the parcel", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
