package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public final class StreetViewPanoramaLocationCreator implements Parcelable.Creator {
  public StreetViewPanoramaLocationCreator() {
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    StreetViewPanoramaLink[] links = null;
    LatLng latLng = null;
    String str = null;
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      char c = (char) header;
      if (c != '\u0002') {
        if (c != '\u0003') {
          if (c != '\u0004') {
            SafeParcelReader.skipUnknownField(parcel, header);
          } else {
            str = SafeParcelReader.createString(parcel, header);
          }
        } else {
          latLng = SafeParcelReader.createParcelable(parcel, header, LatLng.CREATOR);
        }
      } else {
        links = SafeParcelReader.createTypedArray(parcel, header, StreetViewPanoramaLink.CREATOR);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new StreetViewPanoramaLocation(links, latLng, str);
  }

  @Override
  public final Object[] newArray(int i) {
    return new StreetViewPanoramaLocation[i];
  }

  public StreetViewPanoramaLocationCreator(int i) {
  }
}
