// Stand-in for Google Play services maps (not served in the version this app calls): a marker on
// the map; remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final float hue;
    private final List<Marker> onMap;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.position = options.position;
        this.title = options.title;
        this.hue = options.icon.hue;
        this.onMap = onMap;
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        for (Marker marker : onMap) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = onMap.contains(this);
    }

    public void remove() {
        onMap.remove(this);
        infoWindowShown = false;
    }
}
