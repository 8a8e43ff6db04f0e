/*
 * Parses a SafeParcel-encoded ComplianceOptions. The object header gives the end position, then
 * each field header is read and dispatched by its id until that position, and ensureAtEnd checks
 * the boundary before the constructor runs.
 */
package api.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.ComplianceOptions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ComplianceOptionsCreator implements Parcelable.Creator {
    public ComplianceOptionsCreator() {
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // These are the defaults for fields absent from the parcel: the three ints stay 0 and the
        // boolean stays true, so a parcel without field 4 yields true.
        boolean z = true;
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Ids 1 to 3 fill the ints in that order and id 4 sets the boolean; any other id is
            // skipped.
            char c = (char) header;
            if (c == 1) {
                i = SafeParcelReader.readInt(parcel, header);
            } else if (c == 2) {
                i2 = SafeParcelReader.readInt(parcel, header);
            } else if (c == 3) {
                i3 = SafeParcelReader.readInt(parcel, header);
            } else if (c != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                z = SafeParcelReader.readBoolean(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ComplianceOptions(i, i2, i3, z);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new ComplianceOptions[i];
    }

    public ComplianceOptionsCreator(int i) {
    }
}
