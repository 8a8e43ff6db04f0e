/*
 * A ListenerHolder notifier that delivers one LocationAvailability to a LocationCallback;
 * LocationCallbackHolder.zze creates one for each availability update.
 */
package location.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;

public final class LocationAvailabilityNotifier implements ListenerHolder.Notifier {
    public final LocationAvailability availability;

    /**
     * The holder argument is not stored; only the availability value is kept for delivery.
     */
    public LocationAvailabilityNotifier(LocationCallbackHolder locationCallbackHolder, LocationAvailability locationAvailability) {
        this.availability = locationAvailability;
    }

    @Override // com.google.android.gms.common.api.internal.ListenerHolder.Notifier
    public final void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationAvailability(this.availability);
    }

    /**
     * Delivery failures are ignored, because the notifier holds nothing that needs releasing.
     */
    @Override // com.google.android.gms.common.api.internal.ListenerHolder.Notifier
    public final void onNotifyListenerFailed() {
    }
}
