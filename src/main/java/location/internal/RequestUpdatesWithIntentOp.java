/*
 * A location API call whose doExecute casts the client to LocationServiceClient, requests updates
 * at intervalMillis delivered through the PendingIntent, and then reports Status.f. The
 * YearSystemRepository argument is not kept.
 */
package location.internal;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class RequestUpdatesWithIntentOp extends LocationApiCall {
    public final long intervalMillis;
    public final PendingIntent pendingIntent;

    public RequestUpdatesWithIntentOp(YearSystemRepository yearSystemRepository, GoogleApiClient googleApiClient, long intervalMillis, PendingIntent pendingIntent) {
        super(googleApiClient, 0);
        this.intervalMillis = intervalMillis;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        ((LocationServiceClient) anyClient).requestUpdates(this.intervalMillis, this.pendingIntent);
        // The result is set only after requestUpdates returns; a RemoteException skips this line.
        setResult(Status.f);
    }
}
