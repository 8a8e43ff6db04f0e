package api.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

/**
 * Creator for Status. Ids are 1 code, 2 message, 3 PendingIntent, 4 ConnectionResult.
 */
public final class StatusCreator implements Parcelable.Creator {
  public StatusCreator() {}

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = g0.a_2.i0(parcel);
    String statusMessage = null;
    ConnectionResult connectionResult = null;
    int statusCode = 0;
    PendingIntent pendingIntent = null;
    // Field order in the parcel does not matter. Missing fields stay 0 or null.
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      switch ((char) header) {
        case 1:
          statusCode = g0.a_2.Z(parcel, header);
          break;
        case 2:
          statusMessage = g0.a_2.G(parcel, header);
          break;
        case 3:
          pendingIntent = g0.a_2.C(parcel, header, PendingIntent.CREATOR);
          break;
        case 4:
          connectionResult = g0.a_2.C(parcel, header, ConnectionResult.CREATOR);
          break;
        default:
          g0.a_2.h0(parcel, header);
          break;
      }
    }
    g0.a_2.N(parcel, end);
    // Constructor order differs from the order the locals are declared in, so keep the arguments
    // aligned.
    return new Status(statusCode, statusMessage, pendingIntent, connectionResult);
  }

  @Override
  public final Object[] newArray(int size) {
    return new Status[size];
  }

  public StatusCreator(int i) {}
}
