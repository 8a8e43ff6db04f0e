package maps.wrapper;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.TileOverlayOptions;

public final class TileOverlayOptionsCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);

        IBinder binder = null;
        boolean firstFlag = false;
        float firstFloat = 0.0f;
        float secondFloat = 0.0f;
        boolean secondFlag = true;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch ((char)header) {
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case '\u0006':
                    secondFloat = SafeParcelReader.readFloat(parcel, header);
                    break;
                case '\u0005':
                    secondFlag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case '\u0004':
                    firstFloat = SafeParcelReader.readFloat(parcel, header);
                    break;
                case '\u0003':
                    firstFlag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case '\u0002':
                    binder = SafeParcelReader.readIBinder(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new TileOverlayOptions(
                binder,
                firstFlag,
                firstFloat,
                secondFlag,
                secondFloat);

    }

    public final Object[] newArray(int n) {
        return new TileOverlayOptions[n];
    }

    public TileOverlayOptionsCreator() {}

    public TileOverlayOptionsCreator(int i) {}
}
