/*
 * Exposes a remote marker, held as a zzt proxy, through plain Java methods: each method makes one
 * call on that proxy and rethrows any RemoteException as the unchecked RuntimeRemoteException, so
 * callers see no checked exceptions. Tags cross the boundary wrapped with ObjectWrapper, icons are
 * handed over as the object held by a BitmapDescriptor, and setPosition rejects null locally
 * before any remote call. Equality and hashing are also answered by the remote side.
 */
package maps.wrapper;

import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.model.LatLng;

// Wraps the remote delegate of a marker.
// All methods are calling through to the remote proxy.
public final class MarkerDelegate {
    /**
     * Remote proxy that every method forwards to; final and non-null after construction, so a
     * wrapper stays bound to one marker.
     */
    public final zzt delegate;

    /**
     * Rejects a null proxy up front through checkNotNull, so later calls do not fail on a missing
     * delegate.
     */
    public MarkerDelegate(zzt delegate) {
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    /**
     * Passes both coordinates unchanged; no range check is made here.
     */
    public final void setAnchor(float x, float y) {
        try {
            delegate.setAnchor(x, y);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final float getAlpha() {
        try {
            return delegate.getAlpha();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final String getId() {
        try {
            return delegate.getId();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final LatLng getPosition() {
        try {
            return delegate.getPosition();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final float getRotation() {
        try {
            return delegate.getRotation();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final String getSnippet() {
        try {
            return delegate.getSnippet();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof MarkerDelegate)) {
            return false;
        }
        try {
            // Equality is decided by the remote zzj call taking the other wrapper's proxy; a null
            // or non-marker argument returns false before any remote call.
            return delegate.zzj(((MarkerDelegate) other).delegate);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Nullable
    public final Object getTag() {
        try {
            // The remote zzk result is unwrapped with ObjectWrapper.unwrap, the counterpart of the
            // wrapping done in setTag.
            return ObjectWrapper.unwrap(delegate.zzk());
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final String getTitle() {
        try {
            return delegate.getTitle();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final float getZIndex() {
        try {
            return delegate.getZIndex();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final int hashCode() {
        try {
            // The hash is read from the remote no-argument zzj, so hashing a wrapper, for example
            // as a map key, makes a remote call that can throw RuntimeRemoteException.
            return delegate.zzj();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void hideInfoWindow() {
        try {
            delegate.hideInfoWindow();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final boolean isDraggable() {
        try {
            return delegate.isDraggable();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final boolean isFlat() {
        try {
            return delegate.isFlat();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
    
    public final void showInfoWindow() {
        try {
            delegate.showInfoWindow();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final boolean isInfoWindowShown() {
        try {
            return delegate.isInfoWindowShown();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final boolean isVisible() {
        try {
            return delegate.isVisible();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Forwards removal only; this wrapper keeps its proxy reference and is not marked as removed.
     */
    public final void remove() {
        try {
            delegate.remove();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setAlpha(float alpha) {
        try {
            delegate.setAlpha(alpha);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setDraggable(boolean draggable) {
        try {
            delegate.setDraggable(draggable);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setFlat(boolean flat) {
        try {
            delegate.setFlat(flat);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /** Sets the marker icon; null clears it. */
    public final void setIcon(@Nullable BitmapDescriptor icon) {
        try {
            // The null check comes first because the else branch reads icon.a; a null argument is
            // forwarded to zzg as null.
            if (icon == null) {
                this.delegate.zzg(null);
            } else {
                IObjectWrapper wrapper = icon.a;
                this.delegate.zzg(wrapper);
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setInfoWindowAnchor(float anchorU, float anchorV) {
        try {
            delegate.setInfoWindowAnchor(anchorU, anchorV);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setPosition(@NonNull LatLng position) {
        // The check runs before the try block, so a null position fails with
        // IllegalArgumentException and never reaches the remote side, even though the parameter is
        // marked NonNull.
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        try {
            delegate.setPosition(position);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setRotation(float rotation) {
        try {
            delegate.setRotation(rotation);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * A null snippet is forwarded as is; no check is made here.
     */
    public final void setSnippet(@Nullable String snippet) {
        try {
            delegate.setSnippet(snippet);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setTag(@Nullable Object tag) {
        try {
            // The tag, which may be null, is wrapped with ObjectWrapper.wrap before crossing to
            // the remote side; getTag unwraps it the same way.
            delegate.zze(ObjectWrapper.wrap(tag));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setTitle(@Nullable String title) {
        try {
            delegate.setTitle(title);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setVisible(boolean visible) {
        try {
            delegate.setVisible(visible);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setZIndex(float zIndex) {
        try {
            delegate.setZIndex(zIndex);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
