/*
 * A location API call whose doExecute casts the client to LocationServiceClient, removes the
 * updates tied to the PendingIntent, and then reports Status.f. The YearSystemRepository argument
 * is not kept.
 */
package location.internal;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class RemoveUpdatesWithIntentOp extends LocationApiCall {
    public final PendingIntent pendingIntent;

    public RemoveUpdatesWithIntentOp(YearSystemRepository yearSystemRepository, GoogleApiClient googleApiClient, PendingIntent pendingIntent) {
        super(googleApiClient, 0);
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        ((LocationServiceClient) anyClient).removeUpdates(this.pendingIntent);
        // The result is set only after removeUpdates returns; if it throws a RemoteException, this
        // line is skipped.
        setResult(Status.f);
    }
}
