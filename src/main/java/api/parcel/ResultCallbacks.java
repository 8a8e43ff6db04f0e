/*
 * ResultCallback that routes each delivered result by its status to onSuccess or onFailure, then
 * releases failed results that are Releasable.
 */
package api.parcel;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public abstract class ResultCallbacks<R extends Result> implements ResultCallback<R> {
  public ResultCallbacks() {}

  @Override
  @KeepForSdk
  public final void onResult(@NonNull R result) {
    Status status = result.getStatus();
    if (status.isSuccess()) {
      onSuccess(result);
      // Successful results are not released here; onSuccess receives them as they are.
      return;
    }
    // onFailure sees only the status, and the result is released after it returns; a
    // RuntimeException from release is logged rather than rethrown.
    onFailure(status);
    if (!(result instanceof Releasable)) {
      return;
    }
    try {
      ((Releasable) result).release();
    } catch (RuntimeException e) {
      Log.w("ResultCallbacks", "Unable to release ".concat(String.valueOf(result)), e);
    }
  }

  public abstract void onFailure(@NonNull Status status);

  public abstract void onSuccess(@NonNull R result);

  public ResultCallbacks(int i) {}
}
