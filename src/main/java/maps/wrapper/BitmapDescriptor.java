/*
 * Holds a non-null IObjectWrapper that BitmapDescriptorFactory methods produce and
 * GroundOverlay.setImage hands back to its delegate via getWrapper.
 */
package maps.wrapper;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;

public final class BitmapDescriptor {
  public final IObjectWrapper wrapper;

  public BitmapDescriptor(IObjectWrapper wrapper) {
    Preconditions.checkNotNull(wrapper);
    this.wrapper = wrapper;
  }

  public final IObjectWrapper getWrapper() {
    return this.wrapper;
  }
}
