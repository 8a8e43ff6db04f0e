/*
 * Bridges o0_2 location callbacks to a LocationListener held in a ListenerHolder. zzd wraps each
 * Location in a LocationNotifier for the holder to deliver, and zzc clears the holder.
 */
package location.internal;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.o0_2;

public final class LocationListenerCallback extends o0_2 {
    public final ListenerHolder<LocationListener> holder;

    public LocationListenerCallback(ListenerHolder<LocationListener> listenerHolder) {
        this.holder = listenerHolder;
    }

    /**
     * zzc and zzd both synchronize on this object, so a clear and a delivery never overlap.
     */
    public final synchronized void zzc() {
        this.holder.clear();
    }

    @Override // com.google.android.gms.location.o0_2
    public final synchronized void zzd(Location location) {
        this.holder.notifyListener(new LocationNotifier(this, location));
    }
}
