/*
 * Abstract base for a chainable pending result: then takes a ResultTransform from T to S and
 * returns a new chainable result of S, and setResultCallback attaches ResultCallbacks over T.
 */
package api.parcel;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultTransform;

public abstract class ChainablePendingResult<T extends Result> {
    public ChainablePendingResult() {}

    @NonNull
    public abstract <S extends Result> ChainablePendingResult<S> then(@NonNull ResultTransform<? super T, ? extends S> onSuccess);
    public abstract void setResultCallback(@NonNull ResultCallbacks<? super T> onSuccess);

    public ChainablePendingResult(int i) {}
}
