package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.StreetViewSource;

import util.parcel.a_2;

public final class StreetViewSourceCreator implements Parcelable.Creator {
  public StreetViewSourceCreator() {
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = a_2.i0(parcel);
    int i = 0;
    while (parcel.dataPosition() < end) {
      int readInt = parcel.readInt();
      if ((char) readInt != '\u0002') {
        a_2.h0(parcel, readInt);
      } else {
        i = a_2.Z(parcel, readInt);
      }
    }
    a_2.N(parcel, end);
    return new StreetViewSource(i);
  }

  @Override
  public final Object[] newArray(int i) {
    return new StreetViewSource[i];
  }

  public StreetViewSourceCreator(int i) {
  }
}
