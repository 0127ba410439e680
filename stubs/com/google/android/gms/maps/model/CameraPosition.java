// Stand-in for Google Play services maps (not served in the version this app calls): where the
// camera looks and how far it is zoomed.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
