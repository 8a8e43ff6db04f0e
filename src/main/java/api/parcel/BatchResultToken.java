/*
 * Typed handle that records which batch slot holds a result of type R.
 */
package api.parcel;

import com.google.android.gms.common.api.Result;

public final class BatchResultToken<R extends Result> {
  public final int index;

  public BatchResultToken(int index) {
    this.index = index;
  }
}
