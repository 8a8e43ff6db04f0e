package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

public final class StreetViewPanoramaOrientationCreator implements Parcelable.Creator {
  public StreetViewPanoramaOrientationCreator() {
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    float f = 0.0f;
    float f2 = 0.0f;
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      char c = (char) header;
      if (c != '\u0002') {
        if (c != '\u0003') {
          SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          f2 = SafeParcelReader.readFloat(parcel, header);
        }
      } else {
        f = SafeParcelReader.readFloat(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new StreetViewPanoramaOrientation(f, f2);
  }

  @Override
  public final Object[] newArray(int i) {
    return new StreetViewPanoramaOrientation[i];
  }

  public StreetViewPanoramaOrientationCreator(int i) {
  }
}
