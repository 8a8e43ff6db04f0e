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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesLockTest {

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

    private static boolean unlock(String typed) {
        LockActivity ask = open(2);
        lockFragment(ask).passwordEdit.setText(typed);
        lockFragment(ask).okButton.performClick();
        return ask.isFinishing();
    }

    /** Sets a password; then a wrong one is refused and the right one accepted; mode 3 removes it. */
    @Test
    public void setPasswordThenCheckIt() {
        LockActivity set = open(NotesDiaryTest.fromMainMenu(R.id.action_lock));
        lockFragment(set).passwordEdit.setText("2468");
        set.findViewById(R.id.action_save).performClick(); // on the action bar, not in the overflow
        assertTrue(set.isFinishing());
        assertEquals("2468", LockManager.getInstance(set).getPassword());

        assertFalse(unlock("1357"));
        assertTrue(unlock("2468"));

        LockActivity clear = open(3);
        lockFragment(clear).passwordEdit.setText("2468");
        lockFragment(clear).okButton.performClick();
        assertTrue(clear.isFinishing());
        assertNull(LockManager.getInstance(clear).getPassword());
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
