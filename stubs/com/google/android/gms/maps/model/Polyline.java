// Stand-in for Google Play services maps (not served in the version this app calls): a line on
// the map; remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> onMap;

    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        this.points = options.getPoints();
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }
}
