/*
 * Builds BitmapDescriptor objects by asking one shared zze delegate for an IObjectWrapper and
 * wrapping the result, so callers must install the delegate through setDelegate before using any
 * factory method. The hue constants are degrees on the standard HSV colour wheel, from red at 0 to
 * rose at 330.
 */
package maps.wrapper;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.model.RuntimeRemoteException;

/**
 * Every factory method forwards to one static delegate. Each one throws until setDelegate has run.
 * A RemoteException from the delegate is rethrown wrapped in RuntimeRemoteException.
 */
public final class BitmapDescriptorFactory {
  public static final float HUE_AZURE = 210.0f;
  public static final float HUE_BLUE = 240.0f;
  public static final float HUE_CYAN = 180.0f;
  public static final float HUE_GREEN = 120.0f;
  public static final float HUE_MAGENTA = 300.0f;
  public static final float HUE_ORANGE = 30.0f;
  public static final float HUE_RED = 0.0f;
  public static final float HUE_ROSE = 330.0f;
  public static final float HUE_VIOLET = 270.0f;
  public static final float HUE_YELLOW = 60.0f;
  /**
   * Public and static, so assigning it directly skips setDelegate's keep-first rule and its null
   * check.
   */
  public static zze delegate;

  public static BitmapDescriptor defaultMarker() {
    try {
      // If the delegate returns a null wrapper, the BitmapDescriptor constructor throws, so no
      // descriptor ever holds null.
      return new BitmapDescriptor(getDelegate().zzi());
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public static BitmapDescriptor defaultMarker(float f) {
    try {
      return new BitmapDescriptor(getDelegate().zza(f));
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public static BitmapDescriptor fromAsset(String str) {
    try {
      return new BitmapDescriptor(getDelegate().zza(str));
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
    try {
      return new BitmapDescriptor(getDelegate().zza(bitmap));
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public static BitmapDescriptor fromFile(String str) {
    try {
      return new BitmapDescriptor(getDelegate().zzb(str));
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public static BitmapDescriptor fromPath(String str) {
    try {
      return new BitmapDescriptor(getDelegate().zzc(str));
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  public static BitmapDescriptor fromResource(int i) {
    try {
      return new BitmapDescriptor(getDelegate().zza(i));
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  // Only the first delegate set is kept.
  public static void setDelegate(zze factory) {
    // A null factory on the first call throws in checkNotNull and leaves delegate null, so a later
    // call can still install one; once a delegate is set, even a null argument is ignored.
    if (delegate != null) {
      return;
    }
    Preconditions.checkNotNull(factory);
    delegate = factory;
  }

  /**
   * Reading the field once into a local means the null check and the return see the same value.
   */
  public static zze getDelegate() {
    zze factory = delegate;
    Preconditions.checkNotNull(factory, "IBitmapDescriptorFactory is not initialized");
    return factory;
  }
}
