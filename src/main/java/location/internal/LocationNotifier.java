/*
 * A ListenerHolder notifier that passes one Location to LocationListener.onLocationChanged;
 * LocationListenerCallback.zzd creates one for each update.
 */
package location.internal;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;

public final class LocationNotifier implements ListenerHolder.Notifier {
    public final Location location;

    /**
     * The callback argument is not stored; only the location is kept.
     */
    public LocationNotifier(LocationListenerCallback locationListenerCallback, Location location) {
        this.location = location;
    }

    @Override // com.google.android.gms.common.api.internal.ListenerHolder.Notifier
    public final void notifyListener(Object listener) {
        ((LocationListener) listener).onLocationChanged(this.location);
    }

    /**
     * Delivery failures are ignored, because nothing is held that needs releasing.
     */
    @Override // com.google.android.gms.common.api.internal.ListenerHolder.Notifier
    public final void onNotifyListenerFailed() {
    }
}
