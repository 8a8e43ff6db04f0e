package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class VisibleRegionCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);

        LatLng firstLatLng = null;
        LatLng secondLatLng = null;
        LatLng thirdLatLng = null;
        LatLng fourthLatLng = null;
        LatLngBounds bounds = null;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch ((char)header) {
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case '\u0006':
                    bounds = SafeParcelReader.createParcelable(parcel, header, LatLngBounds.CREATOR);
                    break;
                case '\u0005':
                    fourthLatLng = SafeParcelReader.createParcelable(parcel, header, LatLng.CREATOR);
                    break;
                case '\u0004':
                    thirdLatLng = SafeParcelReader.createParcelable(parcel, header, LatLng.CREATOR);
                    break;
                case '\u0003':
                    secondLatLng = SafeParcelReader.createParcelable(parcel, header, LatLng.CREATOR);
                    break;
                case '\u0002':
                    firstLatLng = SafeParcelReader.createParcelable(parcel, header, LatLng.CREATOR);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new VisibleRegion(firstLatLng, secondLatLng, thirdLatLng, fourthLatLng, bounds);
    }

    public final Object[] newArray(int n) {
        return new VisibleRegion[n];
    }

    public VisibleRegionCreator() {}

    public VisibleRegionCreator(int i) {}
}
