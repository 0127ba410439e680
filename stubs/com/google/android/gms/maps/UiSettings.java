// Stand-in for Google Play services maps (not served in the version this app calls): the map's
// controls and gestures, stored as set.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButton, zoomControls = true, compass = true, rotateGestures = true,
            scrollGestures = true, tiltGestures = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }
}
