/*
 * A ListenerHolder notifier that passes one LocationResult to LocationCallback.onLocationResult;
 * LocationCallbackHolder.zzd creates one for each result.
 */
package location.internal;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public final class LocationResultNotifier implements ListenerHolder.Notifier {
    public final LocationResult result;

    /**
     * The holder argument is not stored; only the result is kept for delivery.
     */
    public LocationResultNotifier(LocationCallbackHolder locationCallbackHolder, LocationResult locationResult) {
        this.result = locationResult;
    }

    @Override // com.google.android.gms.common.api.internal.ListenerHolder.Notifier
    public final void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationResult(this.result);
    }

    /**
     * Delivery failures are ignored, because no state needs releasing.
     */
    @Override // com.google.android.gms.common.api.internal.ListenerHolder.Notifier
    public final void onNotifyListenerFailed() {
    }
}
