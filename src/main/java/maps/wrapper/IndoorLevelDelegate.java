package maps.wrapper;

import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.maps.zzq;

// Wraps the remote delegate of an indoor level.
// All methods are calling through to the remote proxy.
public final class IndoorLevelDelegate {
    public final zzq delegate;

    public IndoorLevelDelegate(zzq delegate) {
        // A null delegate throws NullPointerException here, so the methods below call it without a
        // guard.
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    /** Activates this level. */
    public final void activate() {
        try {
            delegate.activate();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /** Returns a human-readable name for this level. */
    @NonNull
    public final String getName() {
        try {
            return delegate.getName();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /** Returns a human-readable short name for this level. */
    @NonNull
    public final String getShortName() {
        try {
            return delegate.getShortName();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final boolean equals(Object other) {
        // Null and other types give false without a remote call. Matching delegates are compared
        // remotely, and that call can throw.
        if (!(other instanceof IndoorLevelDelegate)) {
            return false;
        }
        try {
            return delegate.zzb(((IndoorLevelDelegate) other).delegate);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final int hashCode() {
        try {
            // Taken from the remote object so it stays consistent with equals; it can throw too.
            return delegate.zzj();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
