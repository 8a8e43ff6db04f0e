/*
 * Rebuilds a Scope from a SafeParcel-encoded Parcel. It reads tagged fields up to the end offset
 * given by the object header, keeps field 1 as the version code and field 2 as the scope string,
 * and passes both to the Scope constructor.
 */
package api.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ScopeCreator implements Parcelable.Creator {
  public ScopeCreator() {}

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String scope = null;
    int versionCode = 0;
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      // The cast to char keeps the low 16 bits of the header, which are the field id; the full
      // header still goes to the reader so it can find the field's size.
      switch ((char) header) {
        case 1:
          versionCode = SafeParcelReader.readInt(parcel, header);
          break;
        case 2:
          scope = SafeParcelReader.createString(parcel, header);
          break;
        // Unknown ids go to skipUnknownField. Fields that are never seen keep 0 or null.
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
          break;
      }
    }
    // Throws unless reading stopped exactly at end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new Scope(versionCode, scope);
  }

  @Override
  public final Object[] newArray(int size) {
    return new Scope[size];
  }

  public ScopeCreator(int i) {}
}
