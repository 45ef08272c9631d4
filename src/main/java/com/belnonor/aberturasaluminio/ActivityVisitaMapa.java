/*
 * Shows on a Google map the two positions recorded for a visit, one labelled GPS and one labelled
 * AGPS. onCreate reads the four coordinates from the launching intent into fields, then asks the
 * map fragment for the map. onMapReady runs later and places a marker on each position. It then
 * centres the camera on the GPS one.
 */
package com.belnonor.aberturasaluminio;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ActivityVisitaMapa extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;

    /**
     * Set in onCreate before getMapAsync is called, so they already hold values when onMapReady
     * reads them.
     */
    Double GPSLatitud;
    Double GPSLongitud;
    Double AGPSLatitud;
    Double AGPSLongitud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_visita_mapa);

        // A missing extra gives 0, so its marker would sit at latitude 0, longitude 0.
        GPSLatitud = getIntent().getDoubleExtra("GPSLatitud",0);
        GPSLongitud = getIntent().getDoubleExtra("GPSLongitud",0);
        AGPSLatitud = getIntent().getDoubleExtra("AGPSLatitud",0);
        AGPSLongitud = getIntent().getDoubleExtra("AGPSLongitud",0);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously through onMapReady on this activity, not as a return
        // value.
        mapFragment.getMapAsync(this);
    }

    /**
     * Cuando el mapa esta listo, marca las posiciones AGPS y GPS de la visita
     * y centra la camara en la posicion GPS.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        LatLng posicionAGPS = new LatLng(AGPSLatitud, AGPSLongitud);
        mMap.addMarker(new MarkerOptions().position(posicionAGPS).title("Visita registrada - AGPS"));
        LatLng posicion = new LatLng(GPSLatitud, GPSLongitud);
        mMap.addMarker(new MarkerOptions().position(posicion).title("Visita registrada - GPS"));
        // moveCamera jumps straight to the GPS point, and animateCamera then zooms to level 15 on
        // that same point.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(posicion));
        mMap.animateCamera( CameraUpdateFactory.newLatLngZoom( posicion , 15f) );
    }
}
