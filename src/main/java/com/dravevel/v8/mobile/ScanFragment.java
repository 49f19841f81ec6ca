/*
 * Shows one scanned transponder and lets the user edit what is stored about it. setTransponder
 * fills the labels, the cached picture and the name, address and city from TransponderDatabase.
 * For FDXB and iFDXB chips it also starts a worker thread that reads phone and email from the chip
 * through Contact.read and hands the result to rwShow on the UI thread. The edit dialog writes new
 * values back with Contact.write, and picked pictures and edited fields are saved against
 * mTransponder.id. The listeners rely on setTransponder having run first, and every method that
 * touches views needs getView() to be non-null.
 */
package com.dravevel.v8.mobile;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public class ScanFragment extends Fragment
{
    /**
     * Static, so it is shared by every instance. It holds either the URI the user last picked or
     * the cache file that setTransponder wrote for the stored picture, and savePicture reads
     * whichever value is current.
     */
    public static Uri imageUri = null;
    /**
     * Stays null until setTransponder runs. The map, picture and field listeners dereference it
     * when they fire, so they act on whichever transponder was set last.
     */
    Transponder mTransponder = null;
    
    /**
     * Reads the whole content stream into memory, 1024 bytes per read, so the returned array is
     * the full file size.
     */
    public byte[] readBytes(Uri uri) throws IOException {
        // this dynamically extends to take the bytes you read
        try (InputStream inputStream = getActivity().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            // this is storage overwritten on each iteration with bytes
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            // we need to know how may bytes were read to write them to the byteBuffer
            int len = 0;
            // read can return fewer than 1024 bytes, so only len bytes are copied each time. For
            // example, a 2500-byte file is read as 1024, 1024 and 452 bytes, and then -1 ends the
            // loop.
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

            // and then we can return your byte array.
            return byteBuffer.toByteArray();
        }
    }

    /**
     * Stores the current imageUri as the picture of the shown transponder. If the URI is null,
     * null is stored in its place; if it cannot be read, the saved picture is kept.
     * Needs mTransponder to be set.
     */
    private void savePicture()
    {
        System.out.println("Saving infos");
        
        byte[] picture = null;
        if(imageUri != null) {
            try {
                picture = readBytes(imageUri);
            } catch(Exception e) {
                e.printStackTrace();
                return;
            }
        }
        
        // The picture is keyed by the transponder id, so mTransponder must be set before a picture
        // can be picked.
        TransponderDatabase.setPicture(mTransponder.id, picture);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every activity result to PictureManager without filtering the request code. This
        // is how the pick started in createDatabaseViews receives its outcome.
        PictureManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Permission results are forwarded the same way, so PictureManager can continue a pick
        // that was waiting on a permission.
        PictureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Called once from onCreateView. It wires the picture button and the three database fields,
     * and each handler reads mTransponder only when its event fires.
     */
    void createDatabaseViews(final View rootView)
    {
        
        final ImageButton imageView = (ImageButton) rootView.findViewById(R.id.picture);
        
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PictureManager.pick(
                        "LAST",
                        new PictureManager.PictureListener() {
                    public void onPicturePicked(Uri uri) {
                        System.out.println("onPicturePicked: " + uri);
                        // imageUri must be set before savePicture, because savePicture reads the
                        // static field rather than the uri argument.
                        imageUri = uri;
                        savePicture();
                        // Clearing the image first makes the view reload even when the new URI
                        // equals the one already shown.
                        imageView.setImageURI(null);
                        imageView.setImageURI(uri);
                    }

                    public void onPictureError() {
                        System.out.println("onPictureError");
                    }
                });
            }
        });
        
        final EditText name = (EditText) rootView.findViewById(R.id.name);
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                System.out.println("onEditorAction: " + actionId);
                // Only the Done action saves. The whole current text overwrites the stored name,
                // and save() persists the database at once. Returning false leaves the action
                // unconsumed, so the editor's default Done handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    TransponderDatabase.setName(mTransponder.id, name.getText().toString());
                    TransponderDatabase.save();
                    Snackbar snackbar =
                            Snackbar.make(getView(), "Name saved in database", Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
                return false;
            }
        });
        final EditText address = (EditText) rootView.findViewById(R.id.address);
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                System.out.println("onEditorAction: " + actionId);
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Saved the same way as the name: on Done only, the full text, followed by an
                    // immediate save().
                    TransponderDatabase.setAddress(mTransponder.id, address.getText().toString());
                    TransponderDatabase.save();
                    Snackbar snackbar =
                            Snackbar.make(getView(), "Address saved in database", Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
                return false;
            }
        });
        final EditText city = (EditText) rootView.findViewById(R.id.city);
        city.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                System.out.println("onEditorAction: " + actionId);
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The city follows the same Done-only save path as the name and address.
                    TransponderDatabase.setCity(mTransponder.id, city.getText().toString());
                    TransponderDatabase.save();
                    Snackbar snackbar =
                            Snackbar.make(getView(), "City saved in database", Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_scan, container, false);
        Button map = (Button) rootView.findViewById(R.id.bmap);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("Opening map");
                Intent mapIntent = new Intent(getActivity(), MapsActivity.class);
                // The transponder travels as a Serializable extra. The button is hidden until
                // setTransponder makes it visible with a non-null transponder.
                mapIntent.putExtra("transponder", mTransponder);
                startActivity(mapIntent);
            }
        });

        // The detail views start hidden; setTransponder shows them once a transponder is known.
        rootView.findViewById(R.id.code).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.date).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.location).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.bmap).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.picture).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.TagBox).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.DBBox).setVisibility(View.INVISIBLE);

        final Button edit = (Button) rootView.findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Because autoDismiss is false, the buttons do not close the dialog on their own.
                // Cancel dismisses it explicitly, and Write closes it only after a successful
                // write, so a failed write leaves the typed values in place for another try.
                MaterialDialog dialog =
                    new MaterialDialog.Builder(getActivity())
                    .title("Edit Microchip")
                    .customView(R.layout.modal_edit_contact, true)
                    .positiveText("Write")
                    .negativeText("Cancel")
                    .autoDismiss(false)
                    .onNegative(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            // The values are read from the dialog fields when Write is pressed,
                            // not when the dialog was opened.
                            String phone = ((EditText) dialog.getCustomView().findViewById(R.id.edit_phone)).getText().toString();
                            String email = ((EditText) dialog.getCustomView().findViewById(R.id.edit_email)).getText().toString();
                            
                            // An indeterminate progress dialog. It is built here but shown only
                            // after the worker thread has started.
                            final MaterialDialog dlg =
                                    new MaterialDialog.Builder(getActivity())
                                            .content("Microchip memory is being written...")
                                            .progress(true, 0)
                                            .build();
                            
                            // The chip write blocks, so it runs off the UI thread; every view
                            // change goes back through runOnUiThread. The reader is the one of
                            // this screen, even if the screen is made anew meanwhile.
                            final IReader reader = MainActivity.gActivity.mReader;
                            new Thread(
                                    new Runnable() {
                                        public void run() {
    
                                            byte[] buffer = Contact.encode(phone, email);
    
                                            // Try up to three times, stop at the first successful write
    
                                            boolean success = false;
                                            // success is checked at the top of each pass. If the
                                            // first write fails and the second succeeds, the third
                                            // pass breaks out, so there are two attempts. Three
                                            // failures end the loop with success still false.
                                            for(int i = 0; i < 3; ++i) {
                                                if(success) {
                                                    break;
                                                } else {
                                                    final int fI = i;
                                                    MainActivity.gActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // fI is zero-based, so the text reads Attempt 1/3
                                                            // through 3/3.
                                                            dlg.setContent("Microchip memory is being written...\r\nAttempt " + (fI + 1) + "/3");
                                                        }
                                                    });
                                                    success = Contact.write(reader, buffer);
                                                    // The 100 ms pause follows every attempt, including
                                                    // the one that succeeds.
                                                    try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                                                }
                                            }
                                            try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
    
                                            MainActivity.gActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The check avoids dismissing a dialog that is no
                                                    // longer showing.
                                                    if(dlg.isShowing()) {
                                                        dlg.dismiss();
                                                    }
                                                }
                                            });
    
                                            // A final copy of success is needed so the anonymous
                                            // Runnable can capture it.
                                            final boolean fSuccess = success;
                                            MainActivity.gActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // the screen was left while the chip was written
                                                    if (getView() == null) return;
                                                    if (fSuccess) {
                                                        MainActivity.beep(1);
                                                        System.out.println("WRITE SUCCESS");
                                                        // Only the edit dialog is closed here. The progress
                                                        // dialog was already dismissed by the Runnable
                                                        // posted just before.
                                                        dialog.dismiss();
    
                                                        // The labels are updated with the written values so
                                                        // the next edit dialog is prefilled with them.
                                                        TextView phone_view = (TextView) getView().findViewById(R.id.phone);
                                                        phone_view.setText(phone);
    
                                                        TextView email_view = (TextView) getView().findViewById(R.id.email);
                                                        email_view.setText(email);
    
                                                        Snackbar snackbar = Snackbar.make(getView(), "Microchip memory written", Snackbar.LENGTH_LONG);
                                                        snackbar.show();
    
                                                    } else {
                                                        MainActivity.beep(3);
                                                        System.out.println("WRITE FAILED");
    
                                                        // On failure the edit dialog stays open behind this
                                                        // error dialog.
                                                        new MaterialDialog.Builder(getActivity())
                                                                .title("Error")
                                                                .content("Write operation failed.")
                                                                .positiveText("Close")
                                                                .show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                            ).start();
                            dlg.show();
                        }
                    })
                    .build();
                    
                View custom = dialog.getCustomView();
                
                EditText phone = (EditText) custom.findViewById(R.id.edit_phone);
                // The fields are prefilled from the labels on screen, trimmed, rather than from
                // the chip.
                phone.setText(((TextView) getView().findViewById(R.id.phone)).getText().toString().trim());
                
                EditText email = (EditText) custom.findViewById(R.id.edit_email);
                email.setText(((TextView) getView().findViewById(R.id.email)).getText().toString().trim());
                // The filter is set after the prefill, so it applies to text entered from now on.
                email.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
                
                dialog.show();
            }
        });


        // Runs after the layout is inflated and the edit button is wired, because it looks up
        // views in rootView.
        createDatabaseViews(rootView);
        
        return rootView;
    }


    /**
     * A null error hides the status line, and any other text is shown in red. The contact rows and
     * the edit button are shown only when both phone and email are non-null. A successful read
     * passes empty strings rather than null, so the rows still appear even when the chip held no
     * values.
     */
    public void rwShow(String error, String phone, String email)
    {
        // the screen was left while the chip was read
        if (getView() == null) return;
        TextView rw_issue = (TextView) getView().findViewById(R.id.rw_issue);
        if(error != null) { 
            rw_issue.setVisibility(View.VISIBLE);
            rw_issue.setTextColor(Color.RED);
            rw_issue.setText(error);
        } else {
            rw_issue.setVisibility(View.GONE);
        }
        if(phone != null && email != null) {
            getView().findViewById(R.id.phone_line).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.email_line).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.email).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.edit).setVisibility(View.VISIBLE);
            TextView phone_view = (TextView) getView().findViewById(R.id.phone);
            phone_view.setText(phone);
            TextView email_view = (TextView) getView().findViewById(R.id.email);
            email_view.setText(email);
            
        } else {
            getView().findViewById(R.id.phone_line).setVisibility(View.GONE);
            getView().findViewById(R.id.email_line).setVisibility(View.GONE);
            getView().findViewById(R.id.email).setVisibility(View.GONE);
            getView().findViewById(R.id.edit).setVisibility(View.GONE);
        }
    }
    
    /**
     * Unlike rwShow, this has no null check, so it must only be called while the view exists.
     */
    public void setLabel(String message)
    {
        System.out.println("setLabel");
        TextView info = (TextView) getView().findViewById(R.id.info);
        info.setText(message);
    }
    
    /**
     * Needs getView() to be non-null. A null trp hides the detail views and shows the "No
     * Microchip Found." message.
     */
    public void setTransponder(final Transponder trp)  {

        // INVISIBLE rather than GONE, so the hidden views keep their space in the layout.
        int visible = (trp  != null) ? View.VISIBLE : View.INVISIBLE;
        
        // Resolve place name
        if(trp != null && trp.place == null)
        {
            // The place is resolved only when it is still null. The callback stores the name on
            // trp, updates the label if the view still exists, and only then adds trp to
            // HistoryFragment. A transponder that already has a place is therefore not added to
            // the history here.
            PlaceResolver.resolve(trp.latitude, trp.longitude, trp.accuracy,
                new PlaceResolver.Listener()
                {
                    public void onPlaceResolved(String name)
                    {
                        if(name != null) {
                            trp.place = name;
                        } else {
                            // A failed resolution stores this fixed text, so the transponder is
                            // not resolved again.
                            trp.place = "Unknown location";
                        }
    
                        if (getView() != null) {
                            TextView location = (TextView) getView().findViewById(R.id.location);
                            location.setText(trp.place);
                        }
                        
                        HistoryFragment.add(trp);
                    }
                }
            );
        }
        
        // Assigned only after resolution has started, so the listeners act on this transponder
        // from here on.
        mTransponder = trp;
        
        getView().findViewById(R.id.code).setVisibility(visible);
        getView().findViewById(R.id.date).setVisibility(visible);
        getView().findViewById(R.id.location).setVisibility(visible);
        getView().findViewById(R.id.bmap).setVisibility(visible);
        getView().findViewById(R.id.picture).setVisibility(visible);
        getView().findViewById(R.id.TagBox).setVisibility(visible);
        getView().findViewById(R.id.DBBox).setVisibility(visible);
            
        TextView info = (TextView) getView().findViewById(R.id.info);
        if(trp == null) {
            info.setVisibility(View.VISIBLE);
            info.setText("No Microchip Found.");

        } else {
            info.setVisibility(View.INVISIBLE);

            TextView code = (TextView) getView().findViewById(R.id.code);
            code.setText(trp.toString());

            TextView date = (TextView) getView().findViewById(R.id.date);
            date.setText(trp.getDateString());

            TextView location = (TextView) getView().findViewById(R.id.location);
            // The place may still be null here, which leaves the label empty until the resolver
            // callback fills it.
            location.setText(trp.place);

            final ImageButton imageView = (ImageButton) getView().findViewById(R.id.picture);
            byte[] picture = TransponderDatabase.getPicture(trp.id);
            if(picture != null) {
                System.out.println("found a picture !");
                try {
                    File outputDir = MainActivity.gActivity.getCacheDir();
                    // The stored bytes are written to a new temporary file in the cache so the
                    // ImageButton can load them by URI. Each call creates another file.
                    File outputFile = File.createTempFile("prefix", "png", outputDir);
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        fos.write(picture);
                    }
                    imageUri = Uri.fromFile(outputFile);
                    System.out.println("URI: " + imageUri);
                    imageView.setImageURI(imageUri);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no stored picture, the camera placeholder is shown and imageUri is cleared.
                imageView.setImageResource(R.drawable.camera);
                imageUri = null;
            }
    
            // Only FDXB and iFDXB chips have their contact data read.
            if((trp.getType() == Transponder.FDXB) || (trp.getType() == Transponder.iFDXB)) {
                // The status line shows this message in red and the contact rows stay hidden until
                // the worker thread reports back.
                rwShow("Reading microchip...", null, null);

                // the reader of this screen, even if the screen is made anew meanwhile
                final IReader reader = MainActivity.gActivity.mReader;
                new Thread(
                    new Runnable()
                    {
                        public void run()
                        {
                            // Only chips with these ID prefixes are treated as writable
                            System.out.println("Transponder ID filter: " + trp.id);
                            if(trp.id.startsWith("987")
                               ||
                               trp.id.startsWith("900 074")
                               ) {
                                
                                // Contact.read blocks on the reader off the UI thread, and a null
                                // result is treated as a failed read.
                                Set<Map.Entry<String, String>> map = Contact.read(reader);
                                if(map == null) {
                                    MainActivity.gActivity.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            rwShow("Could not read data microchip", null, null);
                                        }
                                    });
                                } else {
    
                                    // The values default to empty strings so rwShow still shows
                                    // the rows when a key is missing. If a key appears more than
                                    // once, the last entry wins.
                                    String phone = "";
                                    String email = "";
                                    
                                    for (Map.Entry<String, String> entry : map) {
                                        if (entry.getKey().equals("Tel")) {
                                            phone = entry.getValue();
                                        } else if (entry.getKey().equals("Email")) {
                                            email = entry.getValue();
                                        }
                                    }
    
                                    final String fphone = phone;
                                    final String femail = email;
                                    MainActivity.gActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            rwShow(null, fphone, femail);
                                        }
                                    });
                                }
                            } else {
                                MainActivity.gActivity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                            rwShow("This microchip is not writable.", null, null);
                                    }
                                });
                            }
                        }
                    }
                ).start();

            } else {
                // For every other chip type the contact rows and the edit button stay hidden.
                rwShow("Only for FDXB transponders.", null, null);
            }
            
            TextView db_name = (TextView) getView().findViewById(R.id.name);
            // The stored name, address and city are refreshed on each call, so the fields always
            // match the transponder just set.
            db_name.setText(TransponderDatabase.getName(trp.id));

            TextView db_address = (TextView) getView().findViewById(R.id.address);
            db_address.setText(TransponderDatabase.getAddress(trp.id));

            TextView db_city = (TextView) getView().findViewById(R.id.city);
            db_city.setText(TransponderDatabase.getCity(trp.id));
        }
    }
}
