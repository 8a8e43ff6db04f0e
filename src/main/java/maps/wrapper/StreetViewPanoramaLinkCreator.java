package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;

public final class StreetViewPanoramaLinkCreator implements Parcelable.Creator {
  public StreetViewPanoramaLinkCreator() {
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String str = null;
    float f = 0.0f;
    while (parcel.dataPosition() < end) {
      int header = parcel.readInt();
      char c = (char) header;
      if (c != '\u0002') {
        if (c != '\u0003') {
          SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          f = SafeParcelReader.readFloat(parcel, header);
        }
      } else {
        str = SafeParcelReader.createString(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new StreetViewPanoramaLink(str, f);
  }

  @Override
  public final Object[] newArray(int i) {
    return new StreetViewPanoramaLink[i];
  }

  public StreetViewPanoramaLinkCreator(int i) {
  }
}
