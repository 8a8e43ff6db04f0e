/*
 * Reads ApiMetadata that may or may not be present in a parcel. createFromParcel peeks at one int
 * and, when it matches a fixed marker, parses metadata through ApiMetadataCreator.readFromParcel;
 * otherwise it returns the shared empty instance.
 */
package api.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.ApiMetadata;

public final class FallbackApiMetadataCreator implements Parcelable.Creator {
    public static final FallbackApiMetadataCreator defaultInstance = new FallbackApiMetadataCreator(new ApiMetadataCreator(0));
    public final Parcelable.Creator delegate;

    public FallbackApiMetadataCreator(Parcelable.Creator creator) {
        this.delegate = creator;
    }

    public static FallbackApiMetadataCreator getDefaultInstance() {
        return defaultInstance;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int dataPosition = parcel.dataPosition();
        // A marker value precedes serialized metadata; without it an empty instance is returned.
        if (parcel.readInt() == -204102970) {
            return ApiMetadataCreator.readFromParcel(parcel);
        }
        // Rewinding puts back the int just read, so the caller's next read starts at the same
        // position as if nothing had been consumed.
        parcel.setDataPosition(dataPosition);
        return ApiMetadata.getEmptyInstance();
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new ApiMetadata[i];
    }
}
