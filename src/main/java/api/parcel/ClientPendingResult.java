/*
 * Pending result bound to a GoogleApiClient that answers every failed-result request with the
 * single Result it was built with.
 */
package api.parcel;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class ClientPendingResult<R extends Result> extends BasePendingResult<R> {
  public final Result result;

  public ClientPendingResult(GoogleApiClient googleApiClient, Result result) {
    super(googleApiClient);
    this.result = result;
  }

  @Override
  public final R createFailedResult(Status status) {
    // The requested status is ignored, and the stored result is cast to R unchecked.
    return (R) result;
  }
}
