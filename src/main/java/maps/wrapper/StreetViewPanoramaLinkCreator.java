package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewPanoramaLink;

import util.parcel.a_2;

public final class StreetViewPanoramaLinkCreator implements Parcelable.Creator {
  public StreetViewPanoramaLinkCreator() {
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = a_2.i0(parcel);
    String str = null;
    float f = 0.0f;
    while (parcel.dataPosition() < end) {
      int readInt = parcel.readInt();
      char c = (char) readInt;
      if (c != '\u0002') {
        if (c != '\u0003') {
          a_2.h0(parcel, readInt);
        } else {
          f = a_2.V(parcel, readInt);
        }
      } else {
        str = a_2.G(parcel, readInt);
      }
    }
    a_2.N(parcel, end);
    return new StreetViewPanoramaLink(str, f);
  }

  @Override
  public final Object[] newArray(int i) {
    return new StreetViewPanoramaLink[i];
  }

  public StreetViewPanoramaLinkCreator(int i) {
  }
}
