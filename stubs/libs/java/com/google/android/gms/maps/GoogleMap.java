package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' renderer (not served for android.support): it draws nothing and keeps
 * the markers and the camera target it is given, so that a run can read them.
 */
public class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The markers added so far (for a run to read). */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Where the camera points (for a run to read). */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }
}
