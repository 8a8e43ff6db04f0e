package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import util.parcel.a_2;

public final class StreetViewPanoramaLocationCreator implements Parcelable.Creator {
  public StreetViewPanoramaLocationCreator() {
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = a_2.i0(parcel);
    StreetViewPanoramaLink[] links = null;
    LatLng latLng = null;
    String str = null;
    while (parcel.dataPosition() < end) {
      int readInt = parcel.readInt();
      char c = (char) readInt;
      if (c != '\u0002') {
        if (c != '\u0003') {
          if (c != '\u0004') {
            a_2.h0(parcel, readInt);
          } else {
            str = a_2.G(parcel, readInt);
          }
        } else {
          latLng = a_2.C(parcel, readInt, LatLng.CREATOR);
        }
      } else {
        links = a_2.K(parcel, readInt, StreetViewPanoramaLink.CREATOR);
      }
    }
    a_2.N(parcel, end);
    return new StreetViewPanoramaLocation(links, latLng, str);
  }

  @Override
  public final Object[] newArray(int i) {
    return new StreetViewPanoramaLocation[i];
  }

  public StreetViewPanoramaLocationCreator(int i) {
  }
}
