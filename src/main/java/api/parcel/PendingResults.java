/*
 * Static factories that turn an already known Result or Status into a PendingResult or
 * ResultFuture that is complete at once. Each factory null-checks its argument and creates a
 * BasePendingResult bound either to the main looper or to a given GoogleApiClient. Most of them
 * complete it with setResult, but immediateResult completes it through cancel. The two
 * ResultFuture factories then pass the completed pending result to an l_2 constructor and return
 * that.
 */
package api.parcel;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.internal.Preconditions;

public final class PendingResults {
  @NonNull
  public static PendingResult<Status> immediateSuccess() {
    BasePendingResult<Status> result = new com.google.android.gms.common.api.internal.q_2(Looper.getMainLooper(), 0);
    // The result is set before the object is returned, so callers never see it pending.
    result.setResult(Status.RESULT_SUCCESS);
    return result;
  }
  @NonNull
  public static <R extends Result> PendingResult<R> immediateResult(@NonNull R result) {
    Preconditions.checkNotNull(result, "Result must not be null");
    // Only a CANCELED result is accepted, because ImmediatePendingResult returns its held result
    // only for a failed-result request with the same status code, and it is completed through
    // cancel below.
    Preconditions.checkArgument(result.getStatus().getStatusCode() == CommonStatusCodes.CANCELED, "Status code must be CommonStatusCodes.CANCELED");
    BasePendingResult<R> pendingResult = new ImmediatePendingResult<R>(result);
    // cancel obtains its result from createFailedResult with the canceled status, and the code
    // match there returns the held result.
    pendingResult.cancel();
    return pendingResult;
  }
  @NonNull
  @KeepForSdk
  public static <R extends Result> PendingResult<R> immediateResultFor(@NonNull R result, @NonNull GoogleApiClient googleApiClient) {
    Preconditions.checkNotNull(result, "Result must not be null");
    // Success is refused; this same result is also what ClientPendingResult returns for any
    // failed-result request.
    Preconditions.checkArgument(!result.getStatus().isSuccess(), "Status code must not be SUCCESS");
    BasePendingResult<R> pendingResult = new ClientPendingResult<R>(googleApiClient, result);
    pendingResult.setResult(result);
    return pendingResult;
  }
  @NonNull
  public static PendingResult<Status> immediateStatus(@NonNull Status status) {
    Preconditions.checkNotNull(status, "Result must not be null");
    // Any status is accepted here, success included, unlike immediateResult and
    // immediateResultFor.
    BasePendingResult<Status> result = new com.google.android.gms.common.api.internal.q_2(Looper.getMainLooper(), 0);
    result.setResult(status);
    return result;
  }
  @NonNull
  @KeepForSdk
  public static PendingResult<Status> immediateStatusFor(@NonNull Status status, @NonNull GoogleApiClient googleApiClient) {
    Preconditions.checkNotNull(status, "Result must not be null");
    // Same as immediateStatus, except that the pending result is tied to googleApiClient rather
    // than the main looper.
    BasePendingResult<Status> result = new com.google.android.gms.common.api.internal.q_2(googleApiClient, 0);
    result.setResult(status);
    return result;
  }
  @NonNull
  public static <R extends Result> ResultFuture<R> wrapResult(@NonNull R result) {
    Preconditions.checkNotNull(result, "Result must not be null");
    // No client is passed here; wrapResultFor differs only by passing one.
    BasePendingResult<R> pendingResult = new UnsupportedPendingResult<>(null, 0);
    pendingResult.setResult(result);
    return new com.google.android.gms.common.api.internal.l_2<>(pendingResult);
  }
  @NonNull
  @KeepForSdk
  public static <R extends Result> ResultFuture<R> wrapResultFor(@NonNull R result, @NonNull GoogleApiClient googleApiClient) {
    Preconditions.checkNotNull(result, "Result must not be null");
    BasePendingResult<R> pendingResult = new UnsupportedPendingResult<>(googleApiClient, 0);
    pendingResult.setResult(result);
    return new com.google.android.gms.common.api.internal.l_2<>(pendingResult);
  }
}
