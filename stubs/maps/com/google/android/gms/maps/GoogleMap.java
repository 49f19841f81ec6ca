/*
 * Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps): keeps the markers,
 * circles and camera put on it and lists them in its fragment's view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private final TextView mView;
    private final StringBuilder mOverlays = new StringBuilder();
    private String mCamera = "";

    GoogleMap(TextView view) {
        mView = view;
    }

    /**
     * Returns nothing, unlike the library's addMarker, which returns the Marker.
     */
    public void addMarker(MarkerOptions options) {
        mOverlays.append("Marker ").append(options.getTitle()).append(" at ").append(options.getPosition()).append('\n');
        show();
    }

    public void addCircle(CircleOptions options) {
        mOverlays.append("Circle at ").append(options.getCenter()).append(", radius ").append(options.getRadius()).append(" m\n");
        show();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = "Camera at " + update.target + ", zoom " + update.zoom + "\n";
        show();
    }

    private void show() {
        mView.setText(mCamera + mOverlays);
    }
}
