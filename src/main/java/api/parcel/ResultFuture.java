/*
 * Abstract PendingResult that adds isResultReady for checking completion and obtainResult for
 * taking the finished result.
 */
package api.parcel;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public abstract class ResultFuture<R extends Result> extends PendingResult<R> {
  public ResultFuture() {
    super();
  }

  @NonNull
  public abstract R obtainResult();

  public abstract boolean isResultReady();

  public ResultFuture(int i) {
    super();
  }
}
