/*
 * Runs a picture flow for one key held in gEpc: pick() shows a dialog with the image already
 * stored for that key and offers Camera or Browse. The host activity must pass its
 * onActivityResult and onRequestPermissionsResult calls to this class so the flow can go on.
 * Progress lives in static fields that every call shares (gState, gImageUri, gEpc,
 * gPictureListener), so only one flow runs at a time and a new pick() replaces the last. Camera
 * asks for camera permission (request 20), then write-storage permission (21), then captures into
 * a new media store entry (10) and copies it to the app's folder. Browse opens a chooser (11),
 * asks for write-storage permission (21) if needed, then copies the chosen image.
 */
package com.dravevel.v8.mobile;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import static android.app.Activity.RESULT_OK;

public class PictureManager {
    /**
     * Callback at the end of a flow: onPicturePicked gets the file Uri of the copied image, and
     * onPictureError is called when a permission is denied or handling the browse result throws.
     */
    public interface PictureListener {
        public void onPicturePicked(Uri uri);
        public void onPictureError();
    }

    public final static String PREFIX = "";
    /**
     * The step the flow is waiting on. Each callback acts only when gState still matches its step,
     * so a result for any other step is ignored.
     */
    private enum State {
        COMMON_CHOICE_DIALOG,
        CAMERA_REQUEST_PERMISSION_CAMERA,
        CAMERA_REQUEST_PERMISSION_WRITE_STORAGE,
        CAMERA_TAKE_PICTURE,
        GALLERY_BROWSE,
        GALLERY_REQUEST_PERMISSION_WRITE_STORAGE,
        COMMON_END
    }

    /**
     * While capturing, holds the camera's media store entry; while browsing, holds the chosen
     * content Uri. After a camera copy it is replaced by the destination file's Uri.
     */
    private static Uri gImageUri;
    private static PictureManager.PictureListener gPictureListener;
    /**
     * Key used for the stored file name and for the camera entry's title and description. pick()
     * replaces it each time.
     */
    static String gEpc = "0123456789ABCDEF";
    private static State gState = State.COMMON_END;

    /**
     * Builds <public Pictures>/PH100/<epc>.jpg and creates the folder first, so a key "A1" gives
     * .../Pictures/PH100/A1.jpg. The result of mkdirs is not checked, and a folder that already
     * exists is fine.
     */
    public static String getImagePath(String epc)
    {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/PH100");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/" + epc+".jpg";
    }

    /**
     * Request 10 is the camera capture and request 11 is the gallery chooser. Each is handled only
     * when gState still shows that step.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 10:
                if (gState == State.CAMERA_TAKE_PICTURE)
                {
                    if (resultCode == RESULT_OK) {
                        System.out.println("COPYNG IMAGE INTO V10M FOLDER");
                        File destImage = new File(getImagePath(gEpc));
                        // Any earlier picture for the same key is removed before the new capture
                        // is copied in.
                        if (destImage.exists()) destImage.delete();
                        copy(gImageUri, destImage);
                        // The temporary media store entry is deleted once it has been copied.
                        // gImageUri then points at the copy, which is what the listener receives.
                        MainActivity.gActivity.getContentResolver().delete(gImageUri, null, null);
                        gImageUri = Uri.fromFile(destImage);
                        gPictureListener.onPicturePicked(gImageUri);
                    }
                    else
                    {
                        // Cancelling the camera or the chooser ends the flow without calling the
                        // listener; the camera's empty media store entry is deleted.
                        gState = State.COMMON_END;
                        MainActivity.gActivity.getContentResolver().delete(gImageUri, null, null);
                    }
                }
                break;
            case 11:
                if (gState == State.GALLERY_BROWSE)
                {
                    if (resultCode == RESULT_OK) {
                        try {
                            // The chosen Uri is kept so the copy can run later if a permission
                            // request must come first. A null data intent throws here, and the
                            // catch below reports it as an error.
                            gImageUri = data.getData();
                            boolean havePermissionForWriteStorage = ContextCompat.checkSelfPermission(MainActivity.gActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                            if (!havePermissionForWriteStorage) {
                                gState = State.GALLERY_REQUEST_PERMISSION_WRITE_STORAGE;
                                ActivityCompat.requestPermissions(MainActivity.gActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 21);
                            } else {
                                savePictureAndDispatch();
                            }
                         } catch (Exception e) {
                            gPictureListener.onPictureError();
                        }
                    }
                    else
                    {
                        gState = State.COMMON_END;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Request 20 is camera permission; once it is granted, write-storage permission is checked
     * and, if missing, requested as 21. Request 21 serves both paths, and gState tells which one
     * to resume. A result counts as granted only when it has exactly one entry and that entry is
     * granted, so an empty array counts as a denial.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 20:
                if (gState == State.CAMERA_REQUEST_PERMISSION_CAMERA) {
                    if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        boolean havePermissionForWriteStorage = ContextCompat.checkSelfPermission(MainActivity.gActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                        if (!havePermissionForWriteStorage) {
                            gState = State.CAMERA_REQUEST_PERMISSION_WRITE_STORAGE;
                            ActivityCompat.requestPermissions(MainActivity.gActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 21);
                        } else {
                            cameraTakePicture();
                        }
                    } else {
                        gState = State.COMMON_END;
                        gPictureListener.onPictureError();
                    }
                }
                break;
            case 21:
                if (gState == State.CAMERA_REQUEST_PERMISSION_WRITE_STORAGE) {
                    if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        cameraTakePicture();
                    }
                    else
                    {
                        gState = State.COMMON_END;
                        gPictureListener.onPictureError();
                    }
                }
                else if (gState == State.GALLERY_REQUEST_PERMISSION_WRITE_STORAGE) {
                    if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        savePictureAndDispatch();
                    }
                    else
                    {
                        gState = State.COMMON_END;
                        gPictureListener.onPictureError();
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * The state is set before launching so the result for request 10 is accepted. An empty JPEG
     * entry titled with gEpc is inserted, and its Uri is passed as EXTRA_OUTPUT so the camera
     * writes the image into that entry.
     */
    private static void cameraTakePicture() {

        gState = State.CAMERA_TAKE_PICTURE;

        // the camera app writes into a fresh media store entry, copied to our folder on result
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "" + gEpc);
        values.put(MediaStore.Images.Media.DESCRIPTION, "" + gEpc);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        gImageUri = MainActivity.gActivity.getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent myIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        myIntent.putExtra(MediaStore.EXTRA_OUTPUT, gImageUri);
        myIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        MainActivity.gActivity.startActivityForResult(myIntent, 10);
    }

    /**
     * Ends the flow, copies the chosen image into the key's file and reports that file's Uri. An
     * existing file is overwritten by the copy's output stream.
     */
    private static void savePictureAndDispatch() {
        gState = State.COMMON_END;
        String filePath = PictureManager.getImagePath(gEpc);
        File destImage = new File(filePath);
        copy(gImageUri, destImage);
        gPictureListener.onPicturePicked(Uri.fromFile(destImage));
    }


    /**
     * Streams the content Uri into the file 1 KB at a time until read returns 0 or -1, and
     * try-with-resources closes both streams. Exceptions are printed and not passed on, so the
     * caller is not told.
     */
    public static void copy(Uri source, File target) {
        try (InputStream contentStream = MainActivity.gActivity.getContentResolver().openInputStream(source);
             OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = contentStream.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts a new flow by resetting the state and storing the key and listener before any button
     * can fire. The dialog shows the key's stored file, or a camera drawable when there is none.
     * Camera requests permission 20 if it is needed, and Browse opens a chooser for any image type
     * as request 11.
     */
    public static void pick(String epc, final PictureListener listener) {
        gState = State.COMMON_CHOICE_DIALOG;

        gEpc = epc;
        gPictureListener = listener;
        View dialogView = MainActivity.gActivity.getLayoutInflater().inflate(R.layout.dialog_picture, null);

        AlertDialog dlg = new AlertDialog.Builder(MainActivity.gActivity)
                .setTitle("Picture")
                .setView(dialogView)
                .setNeutralButton("Camera", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean havePermissionForCamera = ContextCompat.checkSelfPermission(MainActivity.gActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                        if (!havePermissionForCamera) {
                            gState = State.CAMERA_REQUEST_PERMISSION_CAMERA;
                            ActivityCompat.requestPermissions(MainActivity.gActivity, new String[]{Manifest.permission.CAMERA}, 20);
                        } else {
                            cameraTakePicture();
                        }
                    }
                })
                .setPositiveButton("Browse", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gState = State.GALLERY_BROWSE;

                        Intent i = new Intent();
                        i.setType("image/*");
                        i.setAction(Intent.ACTION_GET_CONTENT);
                        MainActivity.gActivity.startActivityForResult(Intent.createChooser(i, "Select Picture"), 11);
                    }
                }).create();

        ImageView pictureView = (ImageView) dialogView.findViewById(R.id.picture);
        File picture = new File(getImagePath(gEpc));
        if (!picture.exists())
        {
            pictureView.setImageResource(R.drawable.camera);
        }
        else
        {
            pictureView.setImageURI(Uri.fromFile(picture));
        }

        dlg.show();
    }




}
