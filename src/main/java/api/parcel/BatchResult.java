/*
 * Holds the status of a whole batch with one PendingResult per member, and hands back a member's
 * result when given the BatchResultToken that records its slot.
 */
package api.parcel;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.TimeUnit;

public final class BatchResult implements Result {
  public final Status status;
  public final PendingResult<?>[] pendingResults;

  public BatchResult(Status status, PendingResult<?>[] results) {
    this.status = status;
    this.pendingResults = results;
  }

  @NonNull
  public <R extends Result> R takeResult(@NonNull BatchResultToken<R> token) {
    // A token whose index is not below the array length gets an IllegalArgumentException with this
    // message.
    Preconditions.checkArgument(token.index < pendingResults.length, "The result token does not belong to this batch");
    // The zero timeout means no waiting, so the member is expected to be finished already; the
    // cast to R is unchecked and relies on the token's type.
    return (R) pendingResults[token.index].await(0L, TimeUnit.MILLISECONDS);
  }

  @Override
  @NonNull
  public Status getStatus() {
    return status;
  }
}
