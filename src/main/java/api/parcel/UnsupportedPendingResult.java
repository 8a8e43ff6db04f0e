/*
 * A BasePendingResult, bound to an optional GoogleApiClient, that cannot produce failure results.
 * createFailedResult always throws, so any base-class path that asks for one from a Status gets
 * UnsupportedOperationException instead of a result.
 */
package api.parcel;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class UnsupportedPendingResult<R extends Result> extends BasePendingResult<R> {
    public UnsupportedPendingResult(@Nullable GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override // com.google.android.gms.common.api.internal.BasePendingResult
    public final R createFailedResult(Status status) {
        throw new UnsupportedOperationException("Creating failed results is not supported");
    }

    public UnsupportedPendingResult(GoogleApiClient googleApiClient, int i) {
        super(googleApiClient);
    }
}
