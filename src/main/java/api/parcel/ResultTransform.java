/*
 * Base for a step that turns a Result R into a pending S. transform does the work, transformStatus
 * returns its argument unchanged unless overridden, and createFailedResult returns a new j2_2
 * built from the given status.
 */
package api.parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.j2_2;

public abstract class ResultTransform<R extends Result, S extends Result> {
  @Nullable
  @WorkerThread
  public abstract PendingResult<S> transform(@NonNull R result);

  @NonNull
  public Status transformStatus(@NonNull Status status) {
    return status;
  }
  @NonNull
  public final PendingResult<S> createFailedResult(@NonNull Status status) {
    return new j2_2<>(status);
  }
}
