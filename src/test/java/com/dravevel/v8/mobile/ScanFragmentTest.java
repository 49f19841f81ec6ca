/*
 * Tests what is kept for a chip: a name confirmed with Done survives a new activity, a field
 * written before any read leaves stored records intact, and a picture chosen through a chooser is
 * saved only after storage permission is granted. Each test checks the result through
 * TransponderDatabase or the screen it fills.
 */
package com.dravevel.v8.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ScanFragmentTest extends ConnectedApp {
    @Test
    public void nameSavedOnDoneIsKeptAcrossRestarts() throws Exception {
        connect();
        reader.putChip(Transponder.FDXB, 900, 74000000300L);
        scan("FDXB: 900 074000000300");
        EditText name = (EditText) activity.findViewById(R.id.name);
        name.setText("Rex");
        // Done is the editor action that saves; the snackbar awaited next confirms the write.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForText(android.support.design.R.id.snackbar_text, "Name saved in database");

        // A new activity after destroying the old one acts as a restart, so the name must come
        // from the database, not from old views.
        controller.destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        connect();
        scan("FDXB: 900 074000000300");
        assertEquals("Rex", text(R.id.name));
    }

    @Test
    public void fieldSetBeforeAnyReadKeepsTheStoredRecords() throws Exception {
        TransponderDatabase.setName("900 074000000302", "Rex");
        // a new start: the records are in the file only
        Field records = TransponderDatabase.class.getDeclaredField("mMap");
        records.setAccessible(true);
        // If setCity saved from this empty map without first loading the file, the file would keep
        // only the city and Rex would be lost.
        records.set(null, new HashMap<String, Object>());
        TransponderDatabase.setCity("900 074000000303", "Lyon");
        // Emptied again so getName has to read the file that setCity left.
        records.set(null, new HashMap<String, Object>());
        assertEquals("Rex", TransponderDatabase.getName("900 074000000302"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void browsedPictureIsSavedWithTheChipOnceStorageIsAllowed() throws Exception {
        connect();
        reader.putChip(Transponder.FDXB, 900, 74000000301L);
        scan("FDXB: 900 074000000301");
        activity.findViewById(R.id.picture).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the dialog click posted, so the chooser has been started before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, browse.getAction());
        // Any image works; its bytes are what the database must hand back.
        File picked = new File("src/main/res/drawable/camera.png");
        byte[] picture = Files.readAllBytes(picked.toPath());
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // storage is asked for first; the picture is saved once it is granted
        assertEquals(21, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(21, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(picture, TransponderDatabase.getPicture("900 074000000301"));
    }
}
