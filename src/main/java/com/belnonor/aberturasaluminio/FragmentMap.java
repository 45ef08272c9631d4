/*
 * Shows a Google map with a single marker at coordinates that other code leaves in the
 * "coordenadas" shared preferences, zoomed to level 12. The coordinates are read once, when the
 * map becomes ready, and the preferences are then cleared, so each saved pair feeds one display. A
 * MapView needs its host's lifecycle events forwarded, which the onResume, onPause, onDestroy and
 * onLowMemory overrides do.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class FragmentMap extends Fragment {

    MapView mMapView;
    View rootView;
    FragmentMap fragmentMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);

        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        // MapView must get onCreate with the saved state before use; the immediate onResume starts
        // it rendering before the fragment's own onResume.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();

        try {
            // Prepares the maps library for use; a failure is only printed and the view is still
            // returned.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;

                Context contexto = getActivity();
                // Mode 0 is Context.MODE_PRIVATE. Values are stored as floats and widened to
                // double; a missing key yields 0, putting the marker at latitude 0, longitude 0.
                SharedPreferences misCoordenadas =  contexto.getSharedPreferences("coordenadas", 0);
                double GPSLatitud = misCoordenadas.getFloat("GPSlatitud",0);
                double GPSLongitud = misCoordenadas.getFloat("GPSlongitud",0);

                LatLng latLng_Mi_Ubicacion = new LatLng(GPSLatitud, GPSLongitud);

                googleMap.addMarker(new MarkerOptions().
                        position(latLng_Mi_Ubicacion)
                        .title("")
                        .snippet(""));

                // For zooming automatically to the location of the marker
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng_Mi_Ubicacion).zoom(12).build();
                // After animating, the saved coordinates are cleared with a synchronous commit, so
                // opening the map again without new values falls back to 0,0.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                //Borramos las coordenadas guardadas en el SharedPreferences
                misCoordenadas.edit().clear().commit();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.v("// BIA MOBILE //","Resume el fragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so the map resumes drawing after the fragment comes back.
        mMapView.onResume();
        Log.v("// BIA MOBILE //","Resume el fragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        Log.v("// BIA MOBILE //","Pause el fragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        Log.v("// BIA MOBILE //","Destroy el fragment");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lets the map release cached data when the system is short of memory.
        mMapView.onLowMemory();
    }

    /**
     * Assigned only inside the map-ready callback, so it is null until the map has loaded.
     */
    private GoogleMap googleMap;//Google Map
}
