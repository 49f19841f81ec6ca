package com.dravevel.v8.mobile;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ReaderHost reader;
    MainActivity activity;

    @Before
    public void setUp() {
        ReaderHost.sReaders.clear();
        reader = new ReaderHost("PH100", "00:80:25:10:00:01", -55);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void connect() throws Exception {
        activity.findViewById(R.id.connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.connect).equals("Connected");
            }
        });
    }

    @Test
    public void findsConnectsAndScans() throws Exception {
        connect();
        reader.putChip(Transponder.FDXB, 900, 74000000123L);
        activity.findViewById(R.id.scan).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.code).equals("FDXB: 900 074000000123");
            }
        });
    }
}
