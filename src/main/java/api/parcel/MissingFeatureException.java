/*
 * Unchecked exception that records the Feature a call needed and builds its message from that
 * feature when asked.
 */
package api.parcel;

import androidx.annotation.NonNull;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.annotation.KeepForSdk;

public final class MissingFeatureException extends UnsupportedOperationException {
  public final Feature feature;

  @KeepForSdk
  public MissingFeatureException(@NonNull Feature feature) {
    this.feature = feature;
  }

  @Override
  @NonNull
  public String getMessage() {
    // String.valueOf makes a null feature read as "Missing null" instead of throwing.
    return "Missing ".concat(String.valueOf(this.feature));
  }
}
