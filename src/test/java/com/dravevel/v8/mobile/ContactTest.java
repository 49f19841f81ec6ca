/*
 * Tests the chip-memory contact flow on the connected screen from ConnectedApp. It covers writing
 * phone and e-mail through the Edit dialog and reading them back on a rescan, three refused write
 * attempts ending in a failure dialog, a write still running while the activity is recreated, a
 * chip outside the writable range, and Contact.read called directly. Each test scans a chip placed
 * on ReaderHost, then waits for the memory read, shown by the Edit control becoming visible,
 * before it writes.
 */
package com.dravevel.v8.mobile;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ContactTest extends ConnectedApp {
    /** Opens the Edit dialog of the chip shown and writes phone and e-mail. */
    void write(String phone, String email) throws Exception {
        activity.findViewById(R.id.edit).performClick();
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.getCustomView().findViewById(R.id.edit_phone)).setText(phone);
        ((EditText) edit.getCustomView().findViewById(R.id.edit_email)).setText(email);
        // The positive button only starts the write, so callers wait afterwards for the snackbar
        // or a dialog.
        edit.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Waits for the chip's memory to be read: the Edit control shows. */
    void waitForRead() throws Exception {
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.edit).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void writesTheContactAndReadsItBack() throws Exception {
        connect();
        reader.putChip(Transponder.FDXB, 987, 1L);
        scan("FDXB: 987 000000000001");
        waitForRead();

        write("+33612345678", "rex@example.org");
        waitForText(android.support.design.R.id.snackbar_text, "Microchip memory written");
        // The screen shows the e-mail upper-cased after the write.
        assertEquals("REX@EXAMPLE.ORG", text(R.id.email));

        ((TextView) activity.findViewById(R.id.phone)).setText("");
        // The phone field was just cleared, so the wait below proves the number came from a fresh
        // read of the chip.
        reader.putChip(Transponder.FDXB, 987, 1L);
        // Clicked directly rather than through scan(), because the code shown stays the same and
        // that wait would pass at once.
        activity.findViewById(R.id.scan).performClick();
        waitForText(R.id.phone, "+33612345678");
        assertEquals("REX@EXAMPLE.ORG", text(R.id.email));
    }

    @Test
    public void refusedWriteFailsAfterThreeAttempts() throws Exception {
        connect();
        reader.putChip(Transponder.iFDXB, 900, 74000000001L);
        scan("iFDXB: 900 074000000001");
        waitForRead();
        // Refusal starts only after the read, so the scan's own memory read still succeeds.
        reader.refuseWrites(true);

        write("0612345678", "a@b.c");
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                Dialog last = ShadowDialog.getLatestDialog();
                return last instanceof MaterialDialog && ((MaterialDialog) last).getContentView().getText().toString().equals("Write operation failed.");
            }
        });
        // The progress dialog is the one shown just before the failure dialog; its text must show
        // the third of three attempts.
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals("Microchip memory is being written...\r\nAttempt 3/3", progress.getContentView().getText().toString());
    }

    @Test
    public void writeEndingAfterTheScreenIsRecreatedLeavesTheAppRunning() throws Exception {
        // Collects exceptions thrown on any thread, since a crash on a worker thread would not
        // fail the test by itself.
        final Vector<Throwable> crashes = new Vector<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            connect();
            reader.putChip(Transponder.FDXB, 987, 3L);
            scan("FDXB: 987 000000000003");
            waitForRead();
            // Threads existing now are noted so that only those started by the write are joined
            // below.
            Set<Thread> running = Thread.getAllStackTraces().keySet();
            // the write waits for the socket while the screen turns
            synchronized (activity.mReader.mSocket) {
                write("0612345678", "a@b.c");
                // recreate runs before the lock is released, so the write can only finish after
                // the screen has been replaced.
                controller.recreate();
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // new Thread names its threads Thread-N, as the app's workers are made; each gets
                // up to 10 s to end.
                if (!running.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10000);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // An empty list prints as [], so any crash shows up in the failure message.
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void chipOutsideTheWritableRangeIsNotRead() throws Exception {
        connect();
        reader.putChip(Transponder.FDXB, 250, 74000000001L);
        scan("FDXB: 250 074000000001");
        // With 250 in that field, the screen shows the not-writable notice instead of reading the
        // memory.
        waitForText(R.id.rw_issue, "This microchip is not writable.");
    }

    @Test
    public void readKeepsOnlyEntriesWithAValueAndFailsWithoutAChip() throws Exception {
        connect();
        reader.putChip(Transponder.FDXB, 900, 74000000002L);
        // Contact is driven directly on the connected reader; an empty phone encodes as a Tel:
        // line with nothing after the colon.
        Contact.write(activity.mReader, Contact.encode("", "a@b.c"));
        Set<Map.Entry<String, String>> entries = Contact.read(activity.mReader);
        // read drops the Tel: line because no character follows its colon, leaving only Email.
        assertEquals("[Email=a@b.c]", entries.toString());

        reader.removeChip();
        // With no chip, read gets a missing or non-OK status and returns null.
        assertNull(Contact.read(activity.mReader));
    }
}
