package info.selmevia.calendar;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Confirm" in LockActivity's empty-password warning: the screen closes and no password is saved.
 */
public class LockConfirmListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public LockConfirmListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
