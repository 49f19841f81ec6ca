package com.dravevel.v8.mobile;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Turns a scan position into a place name with the platform's geocoder. The lookup runs on its own
 * thread; the listener is called on the UI thread.
 */
public class PlaceResolver {
    public interface Listener {
        void onPlaceResolved(String name);
    }

    /**
     * Answers the locality, else the first address line, or null when the geocoder knows nothing
     * there or fails.
     */
    public static void resolve(final double latitude, final double longitude, double accuracy, final Listener listener) {
        // Needs MainActivity.gActivity to be set, so resolve can only run after onCreate.
        final Geocoder geocoder = new Geocoder(MainActivity.gActivity.getApplicationContext());
        // getFromLocation blocks, so it stays off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = null;
                try {
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        name = address.getLocality() != null ? address.getLocality() : address.getAddressLine(0);
                    }
                } catch (Exception e) {
                    // Any failure, including a geocoder without a backend, leaves the name null.
                    e.printStackTrace();
                }
                final String place = name;
                // Posted to the main looper, so the listener may change views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPlaceResolved(place);
                    }
                });
            }
        }).start();
    }
}
