/*
 * User-recoverable Play services exception that also records an integer request code beside its
 * message and recovery Intent.
 */
package app.payload;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.common.UserRecoverableException;

public class IntentRequestException extends UserRecoverableException {

    public final int requestCode;

    public IntentRequestException(int requestCode, @NonNull String cause, @NonNull Intent intent) {
        // The superclass keeps the message and the Intent the user can launch.
        super(cause, intent);
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
