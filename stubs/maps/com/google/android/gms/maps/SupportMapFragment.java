/*
 * Stand-in for Google Play services' SupportMapFragment (com.google.android.gms.maps), with only
 * the members this app calls: the real one is served only for AndroidX fragments, and its map
 * needs Google Play services. Its view is plain text listing what the map holds.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setBackgroundColor(0xffe8eef4);
        view.setTextColor(0xff202020);
        mMap = new GoogleMap(view);
        return view;
    }

    /**
     * Answers on the main thread, with the map of this fragment's view.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Null if the view isn't made yet; the library waits for the map.
                callback.onMapReady(mMap);
            }
        });
    }
}
