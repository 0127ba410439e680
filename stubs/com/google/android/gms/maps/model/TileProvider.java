// Stand-in for Google Play services maps (not served in the version this app calls): gives the
// image of a tile, or null when it has none yet.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
