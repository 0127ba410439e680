// Stand-in for Google Play services maps (not served in the version this app calls). The map is a
// renderer, so this fragment shows a plain view and keeps the map's state without drawing it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = new View(getActivity());
        if (map == null) {
            map = new GoogleMap(mapView);
        } else {
            map.setView(mapView);
        }
        return mapView;
    }

    /** Null until the map's view exists, then always the same map. */
    public GoogleMap getMap() {
        return map;
    }
}
