/*
 * Robolectric tests for the app lock: setting a password, having the main screen ask for it, and
 * removing it. LockActivity hosts a LockFragment tagged "FRAGMENT_LOCK", and LockManager holds the
 * saved password. unlock types into the fragment and presses OK, then reports whether the activity
 * is finishing, which is how an accepted password shows. The main screen comes from CoreTestBase's
 * startMainScreen. The lock's result code is passed back to it to see whether the main screen
 * stays open.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.android.lock.LockFragment;
import com.android.lock.LockManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class NotesLockTest extends CoreTestBase {

    /**
     * The mode is passed as the "ARG_LOCK_MODE" extra; the empty-password test uses mode 1.
     */
    private static LockActivity open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockActivity.class)
                .putExtra("ARG_LOCK_MODE", mode);
        return open(intent);
    }

    private static LockActivity open(Intent intent) {
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    private static LockFragment lockFragment(LockActivity activity) {
        return (LockFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOCK");
    }

    /**
     * An accepted password finishes the activity and a rejected one leaves it open, so the same
     * activity can be tried again.
     */
    private static boolean unlock(LockActivity ask, String typed) {
        lockFragment(ask).passwordEdit.setText(typed);
        lockFragment(ask).okButton.performClick();
        return ask.isFinishing();
    }

    /** Set from the app-lock item; the main screen then asks for it and lets only it through; the item then removes it. */
    @Test
    public void setPasswordThenCheckIt() {
        // The app-lock item, with no password saved yet, opens the screen that sets one.
        LockActivity set = open(NotesDiaryTest.fromMainMenu(R.id.action_lock));
        lockFragment(set).passwordEdit.setText("2468");
        set.findViewById(R.id.action_save).performClick(); // on the action bar, not in the overflow
        assertTrue(set.isFinishing());
        assertEquals("2468", LockManager.getInstance(set).getPassword());

        // With a password saved, the main screen starts the lock screen for a result.
        MainActivity main = startMainScreen();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        LockActivity check = open(ask.intent);
        assertFalse(unlock(check, "1357"));
        assertTrue(unlock(check, "2468"));
        // The lock's own result code is handed back; after a correct password the main screen must
        // stay open.
        shadowOf(main).receiveResult(ask.intent, shadowOf(check).getResultCode(), null);
        assertFalse(main.isFinishing());

        // With a password set, the same item opens a lock screen that removes the password once
        // the correct one is typed.
        shadowOf(main).clickMenuItem(R.id.action_lock);
        LockActivity clear = open(shadowOf(main).getNextStartedActivity());
        assertTrue(unlock(clear, "2468"));
        assertNull(LockManager.getInstance(clear).getPassword());
    }

    /** Leaving the password screen without the password closes the main screen under it. */
    @Test
    public void leavingTheLockClosesTheApp() {
        // The password is saved directly, without going through the set screen.
        LockManager.getInstance(RuntimeEnvironment.getApplication()).savePassword(1, "2468");
        MainActivity main = startMainScreen();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        LockActivity check = open(ask.intent);
        shadowOf(check).clickMenuItem(R.id.action_cancel);
        assertTrue(check.isFinishing());
        // The result code of a cancelled lock must make the main screen finish too.
        shadowOf(main).receiveResult(ask.intent, shadowOf(check).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    /** Saving with no password typed asks first and saves nothing. */
    @Test
    public void emptyPasswordIsNotSaved() {
        LockActivity set = open(1);
        shadowOf(set).clickMenuItem(R.id.action_save);
        assertFalse(set.isFinishing());
        assertNull(LockManager.getInstance(set).getPassword());
    }
}
