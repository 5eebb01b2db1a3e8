/*
 * Obtains one JPEG from the camera or a file picker, then either returns it to the caller or sends
 * it on for upload, depending on the caller's intent action. With "get_image_action" it returns
 * the file's URI; with any other action it compresses the file in place and opens
 * PhotoUploadActivity with that same action. A choice dialog starts the flow, and its buttons
 * launch the camera (request 1) or the picker (request 4). onActivityResult routes each answer and
 * passes the upload screen's result (request 2) back unchanged.
 */
package com.lannedor.vktattoo.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class CameraActivity extends BaseActivity{

    /**
     * Set only by launchCamera; it must survive until the camera result arrives, since the camera
     * writes into this file rather than returning data. It is kept in the saved state for that.
     */
    private File imageFile = null;

    /**
     * Item 0 takes a photo and item 1 picks a file. The negative button ends the activity without
     * setting a result, which the caller receives as RESULT_CANCELED.
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {

                case 0: {
                    launchCamera();
                    break;
                }
                case 1: {
                    launchFilePicker();
                    break;
                }


                case DialogInterface.BUTTON_NEGATIVE: {
                    dialog.dismiss();
                    finish();
                    break;
                }
            }

        }
    };

    public static Intent createGetImageIntent(Context context) {
        return new Intent(context, CameraActivity.class)
                .setAction("get_image_action");
    }

    public static Intent createMasterPhotoIntent(Context context) {
        return new Intent(context, CameraActivity.class)
                .setAction("master_photo_action");
    }

    /**
     * Rewrites the file as a quality-75 JPEG, shrunk by the whole-number ratio of its height to
     * newHeight, which must be above zero. For example, height 2448 with newHeight 604 gives
     * sample 4 and about 612 pixels. Height 1000 gives sample 1, and the file is left as it is.
     */
    public static void compressImage(int newHeight, File imageFile) throws IOException {
        String filePath = imageFile.getPath();

        Bitmap scaledBitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();

//      by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
//      you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // An undecodable file gives -1 here, so sample stays below 2 and nothing is written.
        int actualHeight = options.outHeight;

        int sample = actualHeight / newHeight;

        if (sample > 1) {
            options.inJustDecodeBounds = false;
            // The decoder rounds this down to a power of two, so sample 3 decodes at half size.
            options.inSampleSize = sample;
            options.inPurgeable = true;

            scaledBitmap = BitmapFactory.decodeFile(filePath,options);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            byte[] byteArray = out.toByteArray();
            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
            fileOutputStream.write(byteArray);
            fileOutputStream.close();
        }
    }

    /**
     * Compresses toward 604 pixels high, then opens the upload screen on the file. A compression
     * error throws before that screen opens.
     */
    private void startPhotoUpload(File file) throws IOException {
        CameraActivity.compressImage(604, file);
        Intent intent = new Intent(this, PhotoUploadActivity.class);
        intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
        intent.setAction(getIntent().getAction());
        startActivityForResult(intent, 2);
    }

    private void returnImageResult(File file) {
        Intent intent = new Intent();
        intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Finishes with no result if no app handles image capture. Otherwise the camera writes to a
     * new DCIM file named after the current time in milliseconds.
     */
    final void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
            finish();
            return;
        }
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        imageFile = new File(path, System.currentTimeMillis() + ".jpeg");
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        startActivityForResult(takePictureIntent, 1);
    }

    /**
     * If no app can pick the content, the error is only logged.
     */
    final void launchFilePicker() {
        final Intent intent = FileUtils.createGetContentIntent();
        try {
            startActivityForResult(intent, 4);
        } catch (ActivityNotFoundException e) {
            Timber.e(e, "start loading from disk");

        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 1: imageFile holds the photo, and is restored from saved state if the activity
        // was recreated while the camera ran. An upload error or any other result code ends with
        // RESULT_CANCELED.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if ("get_image_action".equals(getIntent().getAction())) {
                    returnImageResult(imageFile);
                } else {
                    try {
                        startPhotoUpload(imageFile);
                    } catch (Exception e) {
                        Timber.e(e, "");
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == 4) {
            // The picker's result code is only logged. A null data intent means nothing was
            // chosen, and the activity ends without a result.
            if (data != null) {
                try {
                    final String path = FileUtils.getPath(this, data.getData());
                    Timber.d("file loading;path = " + path + " resultCode=" + resultCode);
                    if ("get_image_action".equals(getIntent().getAction())) {
                        returnImageResult(new File(path));
                    } else {
                        // Upload needs a non-null local path; otherwise the activity ends without
                        // setting a result.
                        if (path != null && FileUtils.isLocal(path)) {
                            startPhotoUpload(new File(path));
                        } else {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e, "file loading");
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            } else {
                finish();
            }
        } else if (requestCode == 2) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imageFile = (File) savedInstanceState.getSerializable("image_file");
        }
        // A recreated activity gets back its shown dialog, which needs the listeners again.
        PhotoDialogFragment dialogFragment = (PhotoDialogFragment) getSupportFragmentManager().findFragmentByTag("photoDialog");
        if (dialogFragment == null) {
            dialogFragment = new PhotoDialogFragment();
        }
        dialogFragment.setClickListener(dialogClickListener);
        dialogFragment.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // Showing only on first creation keeps a second dialog from being added over the one
        // restored with the activity.
        if (savedInstanceState == null) {
            dialogFragment.show(getSupportFragmentManager(), "photoDialog");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("image_file", imageFile);
    }

}
