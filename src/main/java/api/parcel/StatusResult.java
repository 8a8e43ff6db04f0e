/*
 * Result that pairs a Status with a separate success flag. isSuccess reads the flag and not the
 * status, while equals and hashCode combine both values.
 */
package api.parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.ShowFirstParty;

public class StatusResult implements Result {
  public final Status status;

  public final boolean success;

  @KeepForSdk
  @ShowFirstParty
  public StatusResult(@NonNull Status status, boolean success) {
    // A null status is rejected at construction, so getStatus, equals and hashCode never meet
    // null.
    Preconditions.checkNotNull(status, "Status must not be null");
    this.status = status;
    // The flag is stored as given and can differ from status.isSuccess().
    this.success = success;
  }

  public boolean isSuccess() {
    return this.success;
  }

  @Override
  public final boolean equals(@Nullable Object obj) {
    if (obj == null) {
      return false;
    } else if (obj == this) {
      return true;
    } else if (!(obj instanceof StatusResult)) {
      return false;
    } else {
      StatusResult r = (StatusResult) obj;
      // Two results are equal only when their statuses are equal and their flags match.
      return this.status.equals(r.status) && this.success == r.success;
    }
  }

  @Override
  @NonNull
  public Status getStatus() {
    return this.status;
  }

  @Override
  public final int hashCode() {
    // 527 is 17 * 31; e.g. a status hash of 0 with success true gives 527 * 31 + 1 = 16338.
    return ((this.status.hashCode() + 527) * 31) + (this.success ? 1 : 0);
  }
}
