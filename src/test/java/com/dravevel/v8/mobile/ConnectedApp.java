package com.dravevel.v8.mobile;

import android.Manifest;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started as the launcher starts it, with a PH100 stand-in within reach.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectedApp {
    ReaderHost reader;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // Readers from earlier tests are forgotten, so discovery finds only this test's reader.
        ReaderHost.sReaders.clear();
        // MainActivityTest expects this name, address and signal strength on the discovered
        // candidate.
        reader = new ReaderHost("PH100", "00:80:25:10:00:01", -55);
        // Granted before the activity starts, so onCreate starts location updates without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper until the condition holds, ten seconds at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1000 rounds with a 10 ms sleep give the ten seconds; the final assert reports a timeout.
        for (int i = 0; i < 1000 && !condition.call(); ++i) {
            // The main looper is run by hand, so runOnUiThread and Handler posts from reader
            // threads get processed.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    void waitForText(final int id, final String expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(id));
            }
        });
    }

    /** The text of the view, or null while there is no such view. */
    String text(int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Finds the reader and picks it in the dialog. */
    void connect() throws Exception {
        activity.findViewById(R.id.connect).performClick();
        // Lets the dialog show and the discovery results arrive.
        shadowOf(Looper.getMainLooper()).idle();
        ListView readers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the first candidate, the only reader registered in start.
        shadowOf(readers).performItemClick(0);
        waitForText(R.id.connect, "Connected");
    }

    /** Scans with the Scan control and waits for the chip to show. */
    void scan(String code) throws Exception {
        activity.findViewById(R.id.scan).performClick();
        waitForText(R.id.code, code);
    }
}
