package com.google.android.gms.maps;

/** Stand-in for Google Maps (not served for android.support): told when the map is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
