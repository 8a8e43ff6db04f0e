/*
 * Wraps a zzh delegate that holds all of a circle's state: each accessor makes one delegate call
 * and returns its value, and the wrapper keeps no state beyond the delegate reference. Tags cross
 * the boundary through ObjectWrapper and stroke patterns through PatternItem.a. Equality and
 * hashing are also decided by the delegate, so both can fail with the same unchecked exception as
 * any getter.
 */
package maps.wrapper;

import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzh;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.List;

/**
 * Forwards every call to a non-null delegate. RemoteException becomes
 * RuntimeRemoteException, which must be unchecked because no method here declares it.
 */
public final class Circle {
  /**
   * Public and final, so code outside the class can reach the delegate directly; equals passes
   * another Circle's delegate to zzb.
   */
  public final zzh delegate;

  public Circle(zzh delegate) {
    // A null delegate fails here, at construction, rather than on the first forwarded call.
    Preconditions.checkNotNull(delegate);
    this.delegate = delegate;
  }

  public final LatLng getCenter() {
    try {
      return this.delegate.getCenter();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final int getFillColor() {
    try {
      return this.delegate.getFillColor();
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

  public final double getRadius() {
    try {
      return this.delegate.getRadius();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final int getStrokeColor() {
    try {
      return this.delegate.getStrokeColor();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  @Override
  public final boolean equals(Object obj) {
    // This also covers null, since instanceof is false for null, so a null or foreign argument
    // returns false without any delegate call.
    if (!(obj instanceof Circle)) {
      return false;
    }
    try {
      // The answer comes from the delegate's zzb given the other wrapper's delegate, so two Circle
      // objects over different delegates are equal only if zzb says so.
      return this.delegate.zzb(((Circle) obj).delegate);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  @Nullable
  public final List<PatternItem> getStrokePattern() {
    try {
      // The delegate's raw pattern passes through PatternItem.a before returning; the method is
      // marked nullable, so callers must handle a null list.
      return PatternItem.a(this.delegate.getStrokePattern());
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }


  public final float getStrokeWidth() {
    try {
      return this.delegate.getStrokeWidth();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  @Nullable
  public final Object getTag() {
    try {
      // Pairs with setTag: the tag reaches the delegate wrapped by ObjectWrapper.wrap and comes
      // back through ObjectWrapper.unwrap on zzk's result.
      return ObjectWrapper.unwrap(this.delegate.zzk());
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  /**
   * Both equals and hashCode call the delegate, so a HashMap or HashSet lookup on a Circle can
   * throw RuntimeRemoteException.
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
      // Only forwards the call; this wrapper keeps its delegate afterwards, so later calls still
      // go to the same object.
      this.delegate.remove();
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setCenter(LatLng latLng) {
    try {
      this.delegate.setCenter(latLng);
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

  public final void setFillColor(int i) {
    try {
      this.delegate.setFillColor(i);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setRadius(double d) {
    try {
      this.delegate.setRadius(d);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setStrokeColor(int i) {
    try {
      this.delegate.setStrokeColor(i);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setStrokePattern(@Nullable List<PatternItem> list) {
    try {
      // The list goes to the delegate as given, with no pass through PatternItem; null is allowed
      // by the annotation.
      this.delegate.setStrokePattern(list);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setStrokeWidth(float f) {
    try {
      this.delegate.setStrokeWidth(f);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public final void setTag(@Nullable Object obj) {
    try {
      // The object, null included, is wrapped before crossing to the delegate, since zze takes the
      // wrapper rather than the raw object.
      this.delegate.zze(ObjectWrapper.wrap(obj));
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
