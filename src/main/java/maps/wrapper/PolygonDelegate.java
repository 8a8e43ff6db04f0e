/*
 * Exposes a remote polygon, held as a zzw proxy, through plain Java methods, each forwarding one
 * call to that proxy and rethrowing any RemoteException as the unchecked RuntimeRemoteException.
 * Most properties have a getter and a setter, such as points, holes, colors, stroke style, z-index
 * and visibility. The tag is wrapped and unwrapped with ObjectWrapper, and the stroke pattern read
 * back is passed through PatternItem.a. Equality and hashing are answered remotely.
 */
package maps.wrapper;

import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzw;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.List;

// Wraps the remote delegate of a polygon.
// All methods are calling through to the remote proxy.
public final class PolygonDelegate {
    /**
     * Remote proxy that every method forwards to; set once at construction and non-null.
     */
    public final zzw delegate;

    /**
     * checkNotNull rejects a null proxy here, so no later call has to handle a missing delegate.
     */
    public PolygonDelegate(zzw delegate) {
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    public final int getFillColor() {
        try {
            return delegate.getFillColor();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Holes come back as a list of rings, each a list of LatLng, exactly as the remote call
     * returns them; nothing is checked here.
     */
    public final List<List<LatLng>> getHoles() {
        try {
            return delegate.getHoles();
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

    public final List<LatLng> getPoints() {
        try {
            return delegate.getPoints();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final int getStrokeColor() {
        try {
            return delegate.getStrokeColor();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof PolygonDelegate)) {
            return false;
        }
        try {
            // A null or non-polygon argument returns false before any remote call; otherwise zzb
            // on the other wrapper's proxy decides equality.
            return delegate.zzb(((PolygonDelegate) other).delegate);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns the joint type as a raw int code; no mapping to names is done here.
     */
    public final int getStrokeJointType() {
        try {
            return delegate.getStrokeJointType();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Nullable public final List<PatternItem> getStrokePattern() {
        try {
            // The remote pattern is passed through PatternItem.a before being returned, and the
            // result is marked Nullable.
            return PatternItem.a(delegate.getStrokePattern());
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final float getStrokeWidth() {
        try {
            return delegate.getStrokeWidth();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final int hashCode() {
        try {
            // The hash comes from the remote zzj call, so hashing a wrapper makes a remote call
            // that can throw RuntimeRemoteException.
            return delegate.zzj();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Nullable
    public final Object getTag() {
        try {
            // Unwraps the remote zzk result with ObjectWrapper.unwrap, mirroring the wrap in
            // setTag.
            return ObjectWrapper.unwrap(delegate.zzk());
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

    public final boolean isClickable() {
        try {
            return delegate.isClickable();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final boolean isGeodesic() {
        try {
            return delegate.isGeodesic();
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

    public final void remove() {
        try {
            delegate.remove();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setClickable(boolean clickable) {
        try {
            delegate.setClickable(clickable);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * The color is an int passed unchanged; no format conversion happens here.
     */
    public final void setFillColor(int color) {
        try {
            delegate.setFillColor(color);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setGeodesic(boolean geodesic) {
        try {
            delegate.setGeodesic(geodesic);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Accepts any list whose elements are LatLng lists and forwards it as given; an empty list or
     * null goes to the remote side unchanged.
     */
    public final void setHoles(List<? extends List<LatLng>> holes) {
        try {
            delegate.setHoles(holes);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Unlike MarkerDelegate.setPosition, no null check is made; the list is forwarded as given.
     */
    public final void setPoints(List<LatLng> points) {
        try {
            delegate.setPoints(points);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setStrokeColor(int color) {
        try {
            delegate.setStrokeColor(color);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setStrokeJointType(int type) {
        try {
            delegate.setStrokeJointType(type);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * The pattern is forwarded without the conversion getStrokePattern applies on the way back;
     * null is passed through.
     */
    public final void setStrokePattern(@Nullable List<PatternItem> pattern) {
        try {
            delegate.setStrokePattern(pattern);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setStrokeWidth(float width) {
        try {
            delegate.setStrokeWidth(width);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setTag(@Nullable Object tag) {
        try {
            // The tag, possibly null, is wrapped with ObjectWrapper.wrap before the remote zze
            // call.
            delegate.zze(ObjectWrapper.wrap(tag));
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
