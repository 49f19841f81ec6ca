/*
 * Reads the scanned Transponder from the launching intent. Once the map fragment is ready, it
 * places a marker titled with the chip at its latitude and longitude, draws a circle whose radius
 * is the recorded accuracy, and centres the camera there at zoom level 15.
 */
package com.dravevel.v8.mobile;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows where the chip given in the "transponder" extra was scanned.
 */
public class MapsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        final Transponder trp = (Transponder) getIntent().getSerializableExtra("transponder");
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap map) {
                LatLng scan = new LatLng(trp.latitude, trp.longitude);
                map.addMarker(new MarkerOptions().position(scan).title(trp.toString()));
                // The map takes the radius in metres, so an accuracy of 20 draws a 20 m circle
                // around the marker.
                map.addCircle(new CircleOptions().center(scan).radius(trp.accuracy));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(scan, 15));
            }
        });
    }
}
