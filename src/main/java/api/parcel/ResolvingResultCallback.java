/*
 * ResultCallbacks that tries to handle failures itself. A failed Status with a resolution is
 * started for a result in the held Activity under requestCode. Any failure it cannot start goes to
 * onUnresolved, and subclasses supply onSuccess and onUnresolved.
 */
package api.parcel;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;

public abstract class ResolvingResultCallback<R extends Result> extends ResultCallbacks<R> {
  public final Activity activity;
  public final int requestCode;

  public ResolvingResultCallback(@NonNull Activity activity, int requestCode) {
    super(0);
    // A null activity is rejected here rather than when a resolution is first started.
    Preconditions.checkNotNull(activity, "Activity must not be null");
    this.activity = activity;
    this.requestCode = requestCode;
  }

  @Override
  @KeepForSdk
  public final void onFailure(@NonNull Status status) {
    if (status.hasResolution()) {
      try {
        status.startResolutionForResult(activity, requestCode);
      } catch (IntentSender.SendIntentException e) {
        Log.e("ResolvingResultCallback", "Failed to start resolution", e);
        // A launch failure is reported as a new Status with code 8 and no message or intent, not
        // as the original status.
        onUnresolved(new Status(8, null, null));
      }
    } else {
      // There is no resolution to start, so the original status goes straight to onUnresolved.
      onUnresolved(status);
    }
  }

  @Override
  public abstract void onSuccess(@NonNull R result);

  public abstract void onUnresolved(@NonNull Status status);
}
