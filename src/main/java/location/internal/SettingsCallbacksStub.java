/*
 * A binder stub registered under the ISettingsCallbacks descriptor. Transaction code 1 reads a
 * LocationSettingsResult from the parcel and passes it to the subclass's zzb.
 */
package location.internal;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.location.zzao;
import com.google.android.gms.location.LocationSettingsResult;

public abstract class SettingsCallbacksStub extends AbstractBinderStub implements zzao {
    public SettingsCallbacksStub() {
        super("com.google.android.gms.location.internal.ISettingsCallbacks");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Any other code returns false, which marks the transaction as not handled here.
        if (code != 1) {
            return false;
        }
        zzb(ParcelUtil.readParcelable(data, LocationSettingsResult.CREATOR));
        return true;
    }
}
