package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

import util.parcel.a_2;

public final class StreetViewPanoramaOrientationCreator implements Parcelable.Creator {
  public StreetViewPanoramaOrientationCreator() {
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = a_2.i0(parcel);
    float f = 0.0f;
    float f2 = 0.0f;
    while (parcel.dataPosition() < end) {
      int readInt = parcel.readInt();
      char c = (char) readInt;
      if (c != '\u0002') {
        if (c != '\u0003') {
          a_2.h0(parcel, readInt);
        } else {
          f2 = a_2.V(parcel, readInt);
        }
      } else {
        f = a_2.V(parcel, readInt);
      }
    }
    a_2.N(parcel, end);
    return new StreetViewPanoramaOrientation(f, f2);
  }

  @Override
  public final Object[] newArray(int i) {
    return new StreetViewPanoramaOrientation[i];
  }

  public StreetViewPanoramaOrientationCreator(int i) {
  }
}
