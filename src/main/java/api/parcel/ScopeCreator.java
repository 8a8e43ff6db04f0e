package api.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

/**
 * Creator for Scope. It reads headers until end, where id 1 is versionCode and id 2 is the scope
 * string.
 */
public final class ScopeCreator implements Parcelable.Creator {
  public ScopeCreator() {}

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = g0.a_2.i0(parcel);
    String scope = null;
    int versionCode = 0;
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      switch ((char) header) {
        case 1:
          versionCode = g0.a_2.Z(parcel, header);
          break;
        case 2:
          scope = g0.a_2.G(parcel, header);
          break;
        // Unknown ids go to h0. Fields that are never seen keep 0 or null.
        default:
          g0.a_2.h0(parcel, header);
          break;
      }
    }
    g0.a_2.N(parcel, end);
    return new Scope(versionCode, scope);
  }

  @Override
  public final Object[] newArray(int size) {
    return new Scope[size];
  }

  public ScopeCreator(int i) {}
}
