/*
 * Wraps a zzk delegate that holds a ground overlay's placement, size, bearing, transparency,
 * layering and tag; each accessor makes one delegate call and returns its result unchanged. Images
 * arrive as BitmapDescriptor objects whose IObjectWrapper is handed over, tags cross through
 * ObjectWrapper, and equals and hashCode are decided by the delegate. The wrapper holds no state
 * beyond the delegate reference.
 */
package maps.wrapper;

import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzk;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.RuntimeRemoteException;

/**
 * Forwards every call to a non-null delegate. RemoteException becomes
 * RuntimeRemoteException, which must be unchecked because no method here declares it.
 */
public final class GroundOverlay {
  /**
   * Public and final; equals reads another overlay's delegate from this field to pass to zzb.
   */
  public final zzk delegate;

  public GroundOverlay(zzk delegate) {
    // Rejects a null delegate at construction so every forwarded call has a target.
    Preconditions.checkNotNull(delegate);
    this.delegate = delegate;
  }

  public final float getBearing() {
    try {
      return this.delegate.getBearing();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final LatLngBounds getBounds() {
    try {
      return this.delegate.getBounds();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final float getHeight() {
    try {
      return this.delegate.getHeight();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final String getId() {
    try {
      return this.delegate.getId();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final LatLng getPosition() {
    try {
      return this.delegate.getPosition();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  @Override
  public final boolean equals(Object obj) {
    // Null and non-GroundOverlay arguments return false here without contacting the delegate.
    if (!(obj instanceof GroundOverlay)) {
      return false;
    }
    try {
      // Equality is whatever zzb reports for the other wrapper's delegate, so this can throw
      // RuntimeRemoteException when the call fails.
      return this.delegate.zzb(((GroundOverlay) obj).delegate);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  @Nullable
  public final Object getTag() {
    try {
      // Reverses setTag's step: zzk's wrapper is opened with ObjectWrapper.unwrap, and the
      // annotation allows a null tag.
      return ObjectWrapper.unwrap(this.delegate.zzk());
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final float getTransparency() {
    try {
      return this.delegate.getTransparency();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final float getWidth() {
    try {
      return this.delegate.getWidth();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  /**
   * Both equals and hashCode call the delegate, so a HashMap or HashSet lookup on a GroundOverlay
   * can throw RuntimeRemoteException.
   */
  @Override
  public final int hashCode() {
    try {
      return this.delegate.zzj();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final float getZIndex() {
    try {
      return this.delegate.getZIndex();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final boolean isClickable() {
    try {
      return this.delegate.isClickable();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final boolean isVisible() {
    try {
      return this.delegate.isVisible();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void remove() {
    try {
      // Forwards only; the wrapper keeps its delegate afterwards.
      this.delegate.remove();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setBearing(float f) {
    try {
      this.delegate.setBearing(f);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setClickable(boolean z) {
    try {
      this.delegate.setClickable(z);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setDimensions(float f) {
    try {
      // The one-argument form goes to the delegate's setDimensions, while the two-argument
      // overload below uses zza, so the two paths reach different delegate methods.
      this.delegate.setDimensions(f);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setDimensions(float f, float f2) {
    try {
      // Both values go to zza in the given order, f then f2, with no checks on range or sign here.
      this.delegate.zza(f, f2);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setImage(@NonNull BitmapDescriptor bitmapDescriptor) {
    // Checked before the try block, so a null descriptor raises NullPointerException with this
    // message rather than RuntimeRemoteException, and the delegate is never called.
    Preconditions.checkNotNull(bitmapDescriptor, "imageDescriptor must not be null");
    try {
      // Only the descriptor's IObjectWrapper crosses to the delegate; BitmapDescriptor's
      // constructor has already made sure it is non-null.
      this.delegate.zzf(bitmapDescriptor.getWrapper());
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setPosition(LatLng latLng) {
    try {
      this.delegate.setPosition(latLng);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setPositionFromBounds(LatLngBounds latLngBounds) {
    try {
      // Placement can be set either from a single LatLng through setPosition or from LatLngBounds
      // here; each is a separate delegate call and neither is checked locally.
      this.delegate.setPositionFromBounds(latLngBounds);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setTag(@Nullable Object obj) {
    try {
      // Wraps the tag, null included, in ObjectWrapper before zze, mirroring getTag's unwrap.
      this.delegate.zze(ObjectWrapper.wrap(obj));
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setTransparency(float f) {
    try {
      this.delegate.setTransparency(f);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setVisible(boolean z) {
    try {
      this.delegate.setVisible(z);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setZIndex(float f) {
    try {
      this.delegate.setZIndex(f);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }
}
