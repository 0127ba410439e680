// Stand-in for Google Play services maps (not served in the version this app calls). It draws
// nothing; it keeps the map's type, camera, markers, lines and overlays, reports camera changes,
// and works out the visible region from the camera and the size of the map's view.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing can be touched here, so the marker-click, long-click, info-window and my-location-button
 * listeners are stored but never called, unlike on the real map.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final int TILE_SIZE = 256;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private View view;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    private final UiSettings uiSettings = new UiSettings();
    private OnCameraChangeListener onCameraChange;
    private OnMapLongClickListener onMapLongClick;
    private OnMarkerClickListener onMarkerClick;
    private OnInfoWindowClickListener onInfoWindowClick;
    private OnMyLocationButtonClickListener onMyLocationButtonClick;
    private boolean myLocationEnabled;

    GoogleMap(View view) {
        this.view = view;
    }

    void setView(View view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChange = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClick = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClick = listener;
    }

    /**
     * Only stored: no location is shown and, unlike the real map, no location permission is
     * checked.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        // Zoom is held to a fixed 2 to 21, whereas the real map's limits depend on map type and
        // place.
        float zoom = update.zoom != null ? Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom)) : camera.zoom;
        camera = new CameraPosition(target, zoom);
        if (onCameraChange != null) {
            onCameraChange.onCameraChange(camera);
        }
    }

    /** Nothing is drawn, so the animation ends at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        // Web Mercator: the world is 256 * 2^zoom density-independent pixels wide and high.
        float density = view.getResources().getDisplayMetrics().density;
        double world = TILE_SIZE * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * world;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double halfWidth = view.getWidth() / density / 2, halfHeight = view.getHeight() / density / 2;
        // Bearing and tilt are not modelled, and these longitudes are not wrapped into -180 to 180
        // as the real LatLng does, so bounds can run past ±180.
        LatLng southwest = new LatLng(latitude((y + halfHeight) / world), longitude((x - halfWidth) / world));
        LatLng northeast = new LatLng(latitude((y - halfHeight) / world), longitude((x + halfWidth) / world));
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    private static double longitude(double fraction) {
        return fraction * 360 - 180;
    }

    private static double latitude(double fraction) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fraction))));
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines);
        polylines.add(line);
        return line;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }
}
