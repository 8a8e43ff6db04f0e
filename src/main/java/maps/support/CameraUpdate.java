/*
 * Wraps the IObjectWrapper that CameraUpdateFactory gets from its remote delegate; the constructor
 * rejects null, so getWrapper never returns null.
 */
package maps.support;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;

public final class CameraUpdate {
    public final IObjectWrapper wrapper;

    public CameraUpdate(IObjectWrapper wrapper) {
        Preconditions.checkNotNull(wrapper);
        this.wrapper = wrapper;
    }

    public final IObjectWrapper getWrapper() {
        return this.wrapper;
    }
}
