/*
 * Adapts a local TileProvider to the TileProviderStubBase remote interface: each getTile call is
 * passed straight to the stored provider with the same x, y and zoom.
 */
package maps.wrapper;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import remote.TileProviderStubBase;

public final class TileProviderStub extends TileProviderStubBase {
    public final TileProvider provider;

    public TileProviderStub(TileOverlayOptions options, TileProvider provider) {
        this.provider = provider;
    }

    @Override
    public final Tile getTile(int x, int y, int zoom) {
        return provider.getTile(x, y, zoom);
    }
}
