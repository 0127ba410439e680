// Stand-in for Google Play services maps (not served in the version this app calls): one map tile
// image (PNG or JPEG bytes).
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
