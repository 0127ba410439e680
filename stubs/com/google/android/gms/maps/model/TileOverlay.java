// Stand-in for Google Play services maps (not served in the version this app calls): tiles from a
// provider laid over the map.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;
    private final float zIndex;

    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.tileProvider;
        this.zIndex = options.zIndex;
    }
}
