/*
 * Bridges l0_2 callbacks to a LocationCallback held in a ListenerHolder. zzd and zze each wrap the
 * incoming result or availability in a matching notifier and pass it to the holder, which calls
 * the listener. zzc clears the holder's listener.
 */
package location.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.l0_2;

public final class LocationCallbackHolder extends l0_2 {
    public final ListenerHolder<LocationCallback> holder;

    public LocationCallbackHolder(ListenerHolder<LocationCallback> listenerHolder) {
        this.holder = listenerHolder;
    }

    /**
     * Clearing is synchronized on this object.
     */
    public final synchronized void zzc() {
        this.holder.clear();
    }

    @Override // com.google.android.gms.location.l0_2
    public final void zzd(LocationResult locationResult) {
        // Each result gets a new notifier, so every delivery carries its own value.
        this.holder.notifyListener(new LocationResultNotifier(this, locationResult));
    }

    @Override // com.google.android.gms.location.l0_2
    public final void zze(LocationAvailability locationAvailability) {
        this.holder.notifyListener(new LocationAvailabilityNotifier(this, locationAvailability));
    }
}
