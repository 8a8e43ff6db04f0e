/*
 * StatusException whose helpers reach the Status's resolution: getResolution returns its
 * PendingIntent, and startResolution launches it for a result from the given Activity.
 */
package api.parcel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;

public class ResolvableException extends StatusException {
  public ResolvableException(@NonNull Status status) {
    super(status);
  }

  @NonNull
  public PendingIntent getResolution() {
    return getStatus().getResolution();
  }

  public void startResolution(@NonNull Activity activity, int requestCode) throws IntentSender.SendIntentException {
    // A SendIntentException raised by the Status goes to the caller unchanged.
    getStatus().startResolutionForResult(activity, requestCode);
  }

  public ResolvableException(Status status, int i) {
    super(status);
  }
}
