/*
 * Checks that a chip scanned at a simulated GPS fix gets its place name from the geocoder shadow,
 * which knows one exact point, and that the fix reaches both maps: the test waits for the place on
 * the scan screen, in the history and on the scan row's map, then opens the full map and compares
 * its text.
 */
package com.dravevel.v8.mobile;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PlaceAndMapTest extends ConnectedApp {
    /** A geocoder that knows one place, and takes the time of a lookup over the network. */
    @Implements(Geocoder.class)
    public static class ShadowLyon {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException {
            // The delay makes the place arrive after the scan, so the checks below wait for it
            // instead of reading it at once.
            Thread.sleep(200);
            List<Address> found = new ArrayList<>();
            // Exact double comparison: only 45.76 and 4.84, as set on the fix below, give Lyon;
            // any other point gives an empty list.
            if (latitude == 45.76 && longitude == 4.84) {
                Address lyon = new Address(Locale.FRANCE);
                lyon.setLocality("Lyon");
                found.add(lyon);
            }
            return found;
        }
    }

    String mapText(SupportMapFragment map) {
        return ((TextView) map.getView()).getText().toString();
    }

    @Test
    @Config(shadows = ShadowLyon.class)
    public void placeOfTheScanIsResolvedAndTheChipRecorded() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.76);
        here.setLongitude(4.84);
        // This accuracy comes back as the circle radius 30.0 m expected on both maps.
        here.setAccuracy(30);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        connect();
        reader.putChip(Transponder.FDXB, 900, 74000000200L);
        // Country 900 and code 74000000200 read as 900 074000000200, the code padded to twelve
        // digits.
        scan("FDXB: 900 074000000200");
        waitForText(R.id.location, "Lyon");
        assertEquals("Lyon", HistoryFragment.sHistory.get(0).place);

        // the top row of the scan list resolves the place too, then marks the map
        final SupportMapFragment rowMap = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        waitForText(R.id.place, "Lyon");
        // Polled because the marker comes only after the row's own place lookup and the map
        // callback posted to the main looper.
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return mapText(rowMap).contains("Marker Scan location at (45.76, 4.84)\nCircle at (45.76, 4.84), radius 30.0 m");
            }
        });

        activity.findViewById(R.id.bmap).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, opened).setup().get();
        // Runs the posted map callback so the map's text is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        SupportMapFragment map = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
        // Camera line first, then markers and circles in the order added; the marker's title is
        // the scan's text.
        assertEquals("Camera at (45.76, 4.84), zoom 15.0\nMarker FDXB: 900 074000000200 at (45.76, 4.84)\n"
                + "Circle at (45.76, 4.84), radius 30.0 m\n", mapText(map));
    }
}
