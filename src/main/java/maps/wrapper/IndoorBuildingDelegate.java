/*
 * Wraps a remote building delegate of type zzn so callers get plain return values: each getter
 * makes one remote call and rethrows any RemoteException as the unchecked RuntimeRemoteException.
 * getLevels turns the returned binders into IndoorLevelDelegate wrappers through the nested Shim,
 * and equals and hashCode are answered by the remote side as well.
 */
package maps.wrapper;

import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.internal.maps.zzn;
import com.google.android.gms.internal.maps.zzq;

import java.util.ArrayList;
import java.util.List;

import remote.IndoorLevelStub;

/**
 * Wraps the remote delegate of a building with indoor maps. All methods call
 * through to the remote proxy.
 */
public final class IndoorBuildingDelegate {
    /** Turns level binders into level wrappers. */
    @VisibleForTesting
    public static final class Shim {
        /**
         * Shared instance used by the one-argument constructor, so ordinary construction needs no
         * Shim of its own.
         */
        public static final Shim DEFAULT = new Shim(0);

        public Shim() {}

        public Shim(int i) {}

        @NonNull
        public static zzq toLevelDelegate(IBinder wrapped) {
            return IndoorLevelStub.asInterface(wrapped);
        }

        @NonNull
        public static IndoorLevelDelegate wrapLevel(@NonNull zzq delegate) {
            return new IndoorLevelDelegate(delegate);
        }
    }

    /**
     * Remote proxy that every method calls; checked non-null at construction and never reassigned.
     */
    @NonNull
    public final zzn delegate;
    @NonNull
    public final Shim shim;

    public IndoorBuildingDelegate(@NonNull zzn delegate) {
        this(delegate, Shim.DEFAULT);
    }

    /**
     * Lets a caller supply a different Shim; each argument goes through checkNotNull, which throws
     * NullPointerException carrying the given name.
     */
    @VisibleForTesting
    public IndoorBuildingDelegate(@NonNull zzn delegate, @NonNull Shim shim) {
        this.delegate = Preconditions.checkNotNull(delegate, "delegate");
        this.shim = Preconditions.checkNotNull(shim, "shim");
    }

    /** Returns the index of the active level in this building. */
    public final int getActiveLevelIndex() {
        try {
            return delegate.getActiveLevelIndex();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /** Returns the index of the default level in this building. */
    public final int getDefaultLevelIndex() {
        try {
            return delegate.getDefaultLevelIndex();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /** Returns the list of levels contained in this building. */
    public final List<IndoorLevelDelegate> getLevels() {
        try {
            // One remote call fetches all level binders, and the loop converts each in turn, so
            // the result keeps the remote order and an empty remote list gives an empty result.
            List<IBinder> toWrap = delegate.getLevels();
            List<IndoorLevelDelegate> result = new ArrayList<>(toWrap.size());
            for (IBinder binder : toWrap) {
                // Each binder goes through Shim.toLevelDelegate, which uses
                // IndoorLevelStub.asInterface, and then Shim.wrapLevel, giving one
                // IndoorLevelDelegate per binder.
                result.add(shim.wrapLevel(shim.toLevelDelegate(binder)));
            }
            return result;
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /** Returns whether this building is underground. */
    public final boolean isUnderground() {
        try {
            return delegate.isUnderground();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final boolean equals(Object other) {
        // A null or non-building argument fails instanceof and returns false without any remote
        // call.
        if (!(other instanceof IndoorBuildingDelegate)) {
            return false;
        }
        try {
            // Equality is decided remotely by zzb on the other wrapper's delegate, so comparing
            // two wrappers can throw RuntimeRemoteException.
            return delegate.zzb(((IndoorBuildingDelegate) other).delegate);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final int hashCode() {
        try {
            // The hash comes from the remote zzj call, so using these wrappers as hash keys costs
            // a remote call on each lookup.
            return delegate.zzj();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
