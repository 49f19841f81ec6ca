/*
 * Tests the main screen on top of ConnectedApp: discovery and connection, a reader gone before it
 * is picked, scans added to the top of the list, and the no-chip error row. It also covers row
 * views after scrolling, scans started from the reader's trigger, a lost connection, destruction
 * and the history fragment. Most tests connect through the dialog first, place a chip on
 * ReaderHost, then wait for the screen text that the scan should produce.
 */
package com.dravevel.v8.mobile;

import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends ConnectedApp {
    ListView scanList() {
        return (ListView) activity.findViewById(R.id.scan_list);
    }

    @Test
    public void findsAndConnectsTheReader() throws Exception {
        assertEquals("Click to connect", text(R.id.connect));
        connect();
        // Dialog 0 is the reader list, still reachable after it was closed by the pick.
        ListView readers = ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getListView();
        Candidate found = (Candidate) readers.getAdapter().getItem(0);
        assertEquals("PH100", found.getName());
        assertEquals("00:80:25:10:00:01", found.getAddress());
        // -55 is the RSSI given to ReaderHost in ConnectedApp, carried through the discovery
        // broadcast into the Candidate.
        assertEquals(-55, found.getSignalStrength());
        // the micro-application was loaded from the raw resource
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        assertEquals("PH100", activity.mReader.name);
    }

    @Test
    public void readerGoneOutOfReachIsNotConnected() throws Exception {
        activity.findViewById(R.id.connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reader is removed after the dialog lists it, so the socket connect fails and the
        // status falls back to NONE.
        ReaderHost.sReaders.clear();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // Checked right after the tap, because CONNECTING is set on the main thread before the
        // worker starts.
        assertEquals("Connecting ...", text(R.id.connect));
        waitForText(R.id.connect, "Click to connect");
    }

    @Test
    public void scanShowsTheChipOnTopOfTheList() throws Exception {
        connect();
        reader.putChip(Transponder.FDXB, 900, 74000000123L);
        scan("FDXB: 900 074000000123");
        reader.putChip(Transponder.FDXB, 900, 74000000124L);
        scan("FDXB: 900 074000000124");
        // Two chip scans give two rows, with the newer one at row 0.
        assertEquals(2, scanList().getAdapter().getCount());
        assertEquals("FDXB: 900 074000000124", ((ListCell) scanList().getAdapter().getItem(0)).getLabel());
    }

    @Test
    public void failedScanShowsNoMicrochipAndAnErrorRowThatTheNextScanReplaces() throws Exception {
        connect();
        activity.findViewById(R.id.scan).performClick();
        waitForText(R.id.info, "No Microchip Found.");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.code).getVisibility());
        ListCell error = (ListCell) scanList().getAdapter().getItem(0);
        assertTrue(error.isError());
        assertEquals("No Microchip Found.", error.getLabel());

        reader.putChip(Transponder.FDXB, 900, 74000000123L);
        scan("FDXB: 900 074000000123");
        // Still one row: the chip's row takes the error row's place rather than adding a second.
        assertEquals(1, scanList().getAdapter().getCount());
        // the error row's view now shows the scan's place and map
        shadowOf(Looper.getMainLooper()).idle();
        View row = scanList().getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.place).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.map).getVisibility());
    }

    @Test
    public void topRowScrolledBackShowsItsMap() throws Exception {
        for (int i = 0; i < 12; ++i) {
            // Twelve rows whose codes repeat after the tenth, since the last digit is i % 10.
            activity.mScanList.addTransponder(new Transponder(Transponder.HDX, "250 00000000000" + (i % 10), 0, 0, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Twenty scrolls of 40 px down then twenty of 40 px up give a net scroll of zero, bringing
        // row 0 back to the top.
        for (int i = 0; i < 40; ++i) scanList().scrollListBy(i < 20 ? 40 : -40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scanList().getFirstVisiblePosition());
        assertTrue(scanList().getChildAt(0).findViewById(R.id.map) != null);
    }

    @Test
    public void readerTriggerReportsTheScan() throws Exception {
        connect();
        reader.pressTrigger();
        // A trigger press with no chip reports the failed scan just as the Scan control does.
        waitForText(R.id.info, "No Microchip Found.");

        reader.putChip(Transponder.HDX, 250, 12345L);
        reader.pressTrigger();
        waitForText(R.id.code, "HDX: 250 000000012345");
        // The info label keeps Scanning... from begin once the chip shows, and an HDX chip gets
        // the FDXB-only notice.
        assertEquals("Scanning...", text(R.id.info));
        assertEquals("Only for FDXB transponders.", text(R.id.rw_issue));
    }

    @Test
    public void scanAnsweredAfterATriggerReportShowsTheChip() throws Exception {
        connect();
        reader.putChip(Transponder.HDX, 250, 12346L);
        // no ping takes the report, so it comes before the scan's answer
        activity.mReader.locked = true;
        reader.pressTrigger();
        // The scan must still show its own chip, even though the trigger's report arrived first.
        scan("HDX: 250 000000012346");
        reader.putChip(Transponder.HDX, 250, 12347L);
        // The second scan must show the second chip, so each answer stays matched to its own scan.
        scan("HDX: 250 000000012347");
    }

    @Test
    public void lostConnectionGoesBackToClickToConnect() throws Exception {
        connect();
        // Dropping the link must reach the keep-alive callback, which sets NONE.
        reader.drop();
        waitForText(R.id.connect, "Click to connect");
        // Reconnecting afterwards checks that NONE opens discovery again.
        connect();
    }

    @Test
    public void destroyClosesTheSocket() throws Exception {
        connect();
        controller.destroy();
        // onDestroy closes the reader, which leaves the socket disconnected.
        assertFalse(activity.mReader.mSocket.isConnected());
    }

    @Test
    public void historyListsTheRecordedChipAndBackReturns() throws Exception {
        connect();
        reader.putChip(Transponder.FDXB, 900, 74000000125L);
        scan("FDXB: 900 074000000125");
        // With no geocoder result the place reads Unknown location, and the history row repeats
        // it.
        waitForText(R.id.location, "Unknown location");

        activity.findViewById(R.id.history).performClick();
        // Runs the committed transaction now, so the fragment and its view exist.
        activity.getSupportFragmentManager().executePendingTransactions();
        final Fragment history = activity.getSupportFragmentManager().findFragmentById(R.id.main);
        ListView rows = (ListView) history.getView();
        // Each history row is the chip, a newline, then the place and the date.
        assertTrue(rows.getAdapter().getItem(0).toString().startsWith("FDXB: 900 074000000125\nUnknown location, "));

        // Back pops the transaction that was added to the back stack, which removes the fragment.
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(history.isAdded());
    }
}
