package maps.support;

import android.graphics.Point;
import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.RuntimeRemoteException;

/**
 * The CameraUpdateFactory class allows you to create {@link CameraUpdate} objects that change the map
 * camera.
 */
public final class CameraUpdateFactory {
    /**
     * Process-wide delegate that every factory method reads. It must be set through setDelegate
     * first, or getDelegate fails with "not initialized".
     */
    public static ICameraUpdateFactoryDelegate delegate;

    /**
     * Rejects null, so once set the delegate can be replaced but never cleared through this
     * method.
     */
    public static void setDelegate(ICameraUpdateFactoryDelegate factoryDelegate) {
        Preconditions.checkNotNull(factoryDelegate);
        delegate = factoryDelegate;
    }

    /**
     * Returns the delegate, failing if it has not been set.
     */
    public static ICameraUpdateFactoryDelegate getDelegate() {
        // Read into a local once so the null check and the return see the same value.
        ICameraUpdateFactoryDelegate current = delegate;
        Preconditions.checkNotNull(current, "CameraUpdateFactory is not initialized");
        return current;
    }

    /**
     * Returns a {@link CameraUpdate} that moves the center of the screen to a latitude and longitude
     * specified by a {@link LatLng} object.
     *
     * @param latLng A {@link LatLng} object containing the desired latitude and longitude.
     */
    public static CameraUpdate newLatLng(LatLng latLng) {
        // Every factory method follows this pattern. It asks the delegate for a wrapper and wraps
        // it in CameraUpdate, which rejects null. A RemoteException is rethrown unchecked so
        // callers need no try/catch.
        try {
            return new CameraUpdate(getDelegate().newLatLng(latLng));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns a {@link CameraUpdate} that transforms the camera such that the specified latitude/longitude
     * bounds are centered on screen.
     *
     * @param bounds The {@link LatLngBounds} object specifying the boundaries to fit
     *               within the screen.
     * @param padding       The padding to apply inside the bounds, in pixels.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        try {
            // Padding is forwarded unchanged, in pixels, and is applied inside the bounds.
            return new CameraUpdate(getDelegate().newLatLngBounds(bounds, padding));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns a {@link CameraUpdate} that transforms the camera such that the specified latitude and
     * longitude bounds (a {@link com.google.android.gms.maps.model.LatLngBounds} object) are centered within a given screen
     * size.
     *
     * @param bounds The {@link LatLngBounds} object specifying the boundaries to fit
     *               within the screen.
     * @param width         The width of the screen in pixels.
     * @param height        The height of the screen in pixels.
     * @param padding       The padding to apply inside the bounds, in pixels.
     */
    public static CameraUpdate newLatLngBoundsWithSize(LatLngBounds bounds, int width,
                                                       int height, int padding) {
        try {
            // Width and height are forwarded as given, together with padding, all in pixels.
            return new CameraUpdate(getDelegate().newLatLngBoundsWithSize(bounds, width, height,
                    padding));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns a {@link CameraUpdate} that moves the center of the screen to a latitude and longitude
     * specified by a {@link LatLng} object, and moves the zoom level to the specified
     * value.
     *
     * @param latLng A {@link LatLng} object containing the desired latitude and longitude.
     * @param zoom          The new zoom level.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        try {
            return new CameraUpdate(getDelegate().newLatLngZoom(latLng, zoom));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns a {@link CameraUpdate} that moves the camera's center coordinates by the specified
     * amount in screen pixels.
     *
     * @param xPixel The amount to move the center coordinates along the x-axis, in screen
     *                       pixels.
     * @param yPixel The amount to move the center coordinates along the y-axis, in screen
     *                       pixels.
     */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        try {
            // Offsets are in screen pixels. They are passed as floats, so sub-pixel amounts reach
            // the delegate unchanged.
            return new CameraUpdate(getDelegate().scrollBy(xPixel, yPixel));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns a {@link CameraUpdate} that zooms in or out by the specified amount.
     *
     * @param amount The amount to zoom in (or out).
     */
    public static CameraUpdate zoomByAmount(float amount) {
        try {
            // Uses the delegate's zoomBy with no focus point. zoomBy(float, Point) is the
            // variant that takes a focus.
            return new CameraUpdate(getDelegate().zoomBy(amount));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns a {@link CameraUpdate} that either zooms in on the focus or zooms out from the focus by
     * the specified amount.
     *
     * @param amount       The amount to zoom in (or out).
     * @param focus the location to zoom into/out of.
     */
    public static CameraUpdate zoomBy(float amount, Point focus) {
        try {
            // focus is dereferenced here, so a null Point throws NullPointerException before any
            // remote call. Only its x and y are sent.
            return new CameraUpdate(getDelegate().zoomByWithFocus(amount, focus.x, focus.y));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns a {@link CameraUpdate} that zooms in.
     */
    public static CameraUpdate zoomIn() {
        try {
            return new CameraUpdate(getDelegate().zoomIn());
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns a {@link CameraUpdate} that zooms out.
     */
    public static CameraUpdate zoomOut() {
        try {
            return new CameraUpdate(getDelegate().zoomOut());
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns a {@link CameraUpdate} that moves the camera to the specified zoom level.
     *
     * @param zoom The new zoom level
     */
    public static CameraUpdate zoomTo(float zoom) {
        try {
            return new CameraUpdate(getDelegate().zoomTo(zoom));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns a {@link CameraUpdate} that sets the camera target, bearing, tilt, and zoom.
     *
     * @param cameraPosition A {@link CameraPosition} object specifying the new camera target, bearing,
     *                       tilt, and zoom.
     */
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        try {
            // The position is forwarded as is. Target, bearing, tilt and zoom all come from this
            // one object.
            return new CameraUpdate(getDelegate().newCameraPosition(cameraPosition));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
