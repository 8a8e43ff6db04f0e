package info.selmevia.calendar;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Cancel" in LockActivity's empty-password warning: the warning closes and the user stays on the
 * screen to type a password.
 */
public class LockCancelListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public LockCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
