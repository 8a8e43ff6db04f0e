/*
 * Rebuilds ApiMetadata from a SafeParcel-encoded Parcel. readFromParcel takes the end position
 * from the object header, reads tagged fields up to it and checks the boundary with ensureAtEnd.
 * createFromParcel only calls it, which lets FallbackApiMetadataCreator reuse the same parser
 * after reading its marker.
 */
package api.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.ComplianceOptions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ApiMetadataCreator implements Parcelable.Creator {
    public ApiMetadataCreator() {
    }

    public static final ApiMetadata readFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean z = false;
        ComplianceOptions complianceOptions = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The char cast keeps the header's low 16 bits, which hold the field id: 1 is the
            // ComplianceOptions, 2 the boolean, and any other id is skipped, so absent fields stay
            // null and false.
            char c = (char) header;
            if (c == 1) {
                complianceOptions = SafeParcelReader.createParcelable(parcel, header, ComplianceOptions.CREATOR);
            } else if (c != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                z = SafeParcelReader.readBoolean(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ApiMetadata(complianceOptions, z);
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        return readFromParcel(parcel);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new ApiMetadata[i];
    }

    public ApiMetadataCreator(int i) {
    }
}
