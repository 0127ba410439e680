// Stand-in for Google Play services maps (not served in the version this app calls): tiles from a
// provider laid over the map; remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final TileProvider tileProvider;
    private final float zIndex;
    private final List<TileOverlay> onMap;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> onMap) {
        this.tileProvider = options.tileProvider;
        this.zIndex = options.zIndex;
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }
}
