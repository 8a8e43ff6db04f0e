/*
 * Pending result on the main looper whose only possible failed result is the one it already holds.
 */
package api.parcel;

import android.os.Looper;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class ImmediatePendingResult<R extends Result> extends BasePendingResult<R> {
  public final Result result;

  public ImmediatePendingResult(Result result) {
    super(Looper.getMainLooper());
    this.result = result;
  }

  @Override
  public final R createFailedResult(Status status) {
    // Honoured only when the codes match; e.g. a held CANCELED result satisfies a CANCELED
    // request, while any other code throws.
    if (status.getStatusCode() != this.result.getStatus().getStatusCode()) {
      throw new UnsupportedOperationException("Creating failed results is not supported");
    }
    return (R) this.result;
  }
}
