/*
 * Rebuilds a Status from a SafeParcel-encoded Parcel. It reads tagged fields until the end offset
 * from the object header: field 1 is the status code, 2 the message, 3 a PendingIntent and 4 a
 * ConnectionResult. Each nested object is read with its own CREATOR.
 */
package api.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusCreator implements Parcelable.Creator {
  public StatusCreator() {}

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String statusMessage = null;
    ConnectionResult connectionResult = null;
    // Absent fields keep these defaults; e.g. a parcel holding only field 1 = 16 becomes
    // Status(16, null, null, null).
    int statusCode = 0;
    PendingIntent pendingIntent = null;
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      // The cast to char takes the field id from the low 16 bits, while the whole header is passed
      // on so each reader can find the field's length.
      switch ((char) header) {
        case 1:
          statusCode = SafeParcelReader.readInt(parcel, header);
          break;
        case 2:
          statusMessage = SafeParcelReader.createString(parcel, header);
          break;
        case 3:
          pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
          break;
        case 4:
          connectionResult = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
          break;
        default:
          // Unknown ids are skipped by their size, so extra fields do not stop parsing.
          SafeParcelReader.skipUnknownField(parcel, header);
          break;
      }
    }
    // Throws if reading ran past end or stopped short of it.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new Status(statusCode, statusMessage, pendingIntent, connectionResult);
  }

  @Override
  public final Object[] newArray(int size) {
    return new Status[size];
  }

  public StatusCreator(int i) {}
}
