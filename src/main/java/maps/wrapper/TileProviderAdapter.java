package maps.wrapper;

import android.os.RemoteException;

import com.google.android.gms.internal.maps.zzaf;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

// TileProvider that forwards tile requests to the remote provider of the overlay options;
// yields null when the remote call fails.
public final class TileProviderAdapter implements TileProvider {
    public final TileOverlayOptions options;
    public final zzaf delegate;

    public TileProviderAdapter(TileOverlayOptions options) {
        this.options = options;
        // Read once here; later changes to options.a are not seen.
        delegate = options.a;
    }
    @Override
    public final Tile getTile(int x, int y, int zoom) {
        try {
            return delegate.getTile(x, y, zoom);
        } catch (RemoteException e) {
            // A failed remote call yields null, not an exception, so callers must handle a missing
            // tile.
            return null;
        }
    }
}
