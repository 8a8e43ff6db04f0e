/*
 * Hosts a password lock or unlock fragment from LockManager and reacts to its callbacks. onCreate
 * reads the mode and lock id from the intent and either adds a fragment or, when none applies,
 * ends the flow at once through onLockFinished. The fragment reports typed text through
 * onPasswordChanged, and the save menu item stores that text with LockManager.
 */
package info.selmevia.calendar;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.lock.LockCallback;
import com.android.lock.LockFragment;
import com.android.lock.LockManager;
import com.android.lock.PasswordCallback;

/**
 * ARG_LOCK_MODE decides what happens when a fragment finishes. Mode 1 swaps in the lock fragment
 * for lockId, mode 2 closes the screen with RESULT_OK, and mode 3 clears the stored password and then closes. Any
 * other mode does nothing.
 */
public class LockActivity extends AppCompatActivity implements LockCallback, PasswordCallback {

    /**
     * Read from ARG_LOCK_MODE, default 1.
     */
    private int lockMode;
    /**
     * Read from ARG_LOCK, default 0; the save action sets it to 1.
     */
    private int lockId;
    /**
     * Changed only by onPasswordChanged. The stored password that onCreate reads goes into a
     * separate local variable.
     */
    private String password = "";

    @Override
    public final void onLockFinished() {
        if (lockMode == 1) {
            LockFragment fragment = LockManager
                    .getInstance(this).getLockFragment(lockId);

            fragment.setCallback(this);

            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "FRAGMENT_LOCK").commit();
        } else if (lockMode == 2) {
            setResult(RESULT_OK);
            finish();
        } else if (lockMode == 3) {
            LockManager.getInstance(this).clearPassword();

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        int oldLockMode = lockMode;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalendarUtils.prepareActivity(this, this);
        setContentView(R.layout.activity_lock);

        Intent intent2 = getIntent();
        lockMode = intent2.getIntExtra("ARG_LOCK_MODE", 1);

        lockId = intent2.getIntExtra("ARG_LOCK", 0);

        String password = LockManager.getInstance(this).getPassword();

        // A fragment is chosen only on first creation; after recreation the fragment manager
        // restores the fragment it already had.
        if (savedInstanceState == null) {
            LockFragment fragment = null;

            // Mode 1 with no stored password gets the lock fragment. Mode 1 with a non-empty
            // stored password, mode 2 and mode 3 get the unlock fragment. Mode 1 with an empty
            // stored password, or any other mode, leaves fragment null; in the mode 1 case,
            // onLockFinished then puts the lock fragment for lockId in the container.
            if (lockMode == 1 && password == null) {
                fragment = LockManager
                        .getInstance(this).getLockFragment(lockMode);
            } else if ((lockMode == 1 && !password.equals("")) || lockMode == 2 || lockMode == 3) {
                fragment = LockManager
                        .getInstance(this).getUnlockFragment();
            }

            if (fragment == null) {
                onLockFinished();
                CalendarUtils.styleActionBar(getSupportActionBar());
                return;
            }

            fragment.setCallback(this);

            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "FRAGMENT_LOCK").commit();

            // Runs the add at once so the fragment can be found by its tag and given the callback
            // again.
            getSupportFragmentManager().executePendingTransactions();
            LockFragment initFragment = (LockFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOCK");

            if (initFragment != null) {
                initFragment.setCallback(this);
            }
        }

        CalendarUtils.styleActionBar(getSupportActionBar());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lock, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_cancel:
                finish();
                break;
            case R.id.action_save:
                // A non-empty password is saved under lock id 1 and the screen closes. An empty
                // one brings up a confirmation dialog instead of closing.
                if (!password.equals("")) {
                    Toast.makeText(this, getString(R.string.label_set_password_success), Toast.LENGTH_SHORT).show();
                    lockId = 1;
                    LockManager.getInstance(this).savePassword(lockId, this.password);
                    finish();
                } else {
                    CalendarUtils.showConfirmDialog(this, getString(R.string.warning), getString(R.string.warning_empty_field), getString(R.string.confirm), getString(R.string.cancel), new LockConfirmListener(this), new LockCancelListener(this));
                }
                break;
            default:
                break;
        }

        // Reached for every item, including after finish() has been called.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPasswordChanged(String password) {
        this.password = password;
    }
}
