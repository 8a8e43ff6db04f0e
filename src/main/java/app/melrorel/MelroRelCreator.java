/*
 * Rebuilds a PlaceReport from a SafeParcel-encoded Parcel. It reads tagged fields until the end
 * offset from the object header, maps id 1 to the version code and ids 2, 3 and 4 to three
 * strings, and passes them to the PlaceReport constructor in that order. newArray gives typed
 * PlaceReport arrays.
 */
package app.melrorel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.location.places.PlaceReport;

public final class MelroRelCreator implements Parcelable.Creator {
    public MelroRelCreator() {}

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Ids that never appear keep 0 or null; e.g. a parcel with only fields 1 and 3 yields
        // PlaceReport(version, null, field3, null).
        int versionCode = 0;
        String field2 = null;
        String field3 = null;
        String field4 = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The cast to char keeps the low 16 bits, which are the field id, and the full header
            // goes to the reader so it can find the field's length.
            switch ((char) header) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    field2 = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    field3 = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    field4 = SafeParcelReader.createString(parcel, header);
                    break;
                // Unrecognised ids go to skipUnknownField instead of stopping the loop.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws unless the loop stopped exactly at end, so a truncated or overlong object is not
        // accepted silently.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new PlaceReport(versionCode, field2, field3, field4);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PlaceReport[size];
    }

    public MelroRelCreator(int i) {}
}
