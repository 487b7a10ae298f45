package com.quadazo.ccranch.multipleimagepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quadazo.ccranch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The chat's image chooser: a photo from the camera, or one or more images from the gallery.
 * The host activity binds itself with setActivity and passes its results to onActivityResult;
 * each picked image is saved to a file of the app and its path is sent to the chat as the local
 * broadcast "custom-event-name" with the extra "message".
 */
public class ImagePicker {

    private static final String TAG = ImagePicker.class.getSimpleName();

    public static final String ACTION_IMAGE_PICKED = "custom-event-name";
    public static final String EXTRA_PATH = "message";
    public static final int GALLERY_REQUEST_CODE = 7411;
    public static final int CAMERA_REQUEST_CODE = 7412;

    private static ImagePicker instance;

    /**
     * Kept until the next setActivity call; results use it for the cache directory and the
     * broadcast.
     */
    private Activity activity;

    public static synchronized ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    /**
     * The activity that shows the chooser and starts the camera or gallery.
     */
    public ImagePicker setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Asks whether to take a photo or choose images from the gallery, and starts that.
     */
    public void createImageChooser() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The click handler uses the activity the dialog was shown for, even if setActivity
        // changes the field meanwhile.
        final Activity host = activity;
        String[] items = {host.getString(R.string.image_picker_camera), host.getString(R.string.image_picker_gallery)};
        new AlertDialog.Builder(host)
                .setTitle(R.string.image_picker_title)
                .setItems(items, (dialog, which) -> {
                    // which is the index in items: 0 is the camera, any other value the gallery.
                    if (which == 0) {
                        // Without EXTRA_OUTPUT the camera returns only a small bitmap in the
                        // "data" extra, which onActivityResult saves.
                        host.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST_CODE);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        // With several picks the result carries them in ClipData instead of
                        // getData.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        host.startActivityForResult(Intent.createChooser(intent, host.getString(R.string.image_picker_gallery)), GALLERY_REQUEST_CODE);
                    }
                })
                .setNegativeButton(R.string.image_picker_cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Handles the results of the chooser's requests; returns false for other requests.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != GALLERY_REQUEST_CODE && requestCode != CAMERA_REQUEST_CODE) {
            return false;
        }
        // Returns true even on cancel or missing data, because the request still belonged to this
        // picker.
        if (resultCode != Activity.RESULT_OK || data == null || activity == null) {
            return true;
        }
        if (requestCode == CAMERA_REQUEST_CODE) {
            Object photo = data.getExtras() != null ? data.getExtras().get("data") : null;
            if (photo instanceof Bitmap) {
                send(saveBitmap((Bitmap) photo, newImageFile()));
            } else if (data.getData() != null) {
                send(copyToFile(activity, data.getData(), newImageFile()));
            }
        } else {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    // Each item gets its own file, and an unreadable item is skipped while the
                    // rest are still sent.
                    send(copyToFile(activity, clipData.getItemAt(i).getUri(), newImageFile()));
                }
            } else if (data.getData() != null) {
                send(copyToFile(activity, data.getData(), newImageFile()));
            }
        }
        return true;
    }

    private void send(String path) {
        // A failed save or copy sends nothing.
        if (path == null) {
            return;
        }
        Intent intent = new Intent(ACTION_IMAGE_PICKED);
        intent.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    private File newImageFile() {
        // Named chat_<nanoTime>.jpg, even for gallery files that are not JPEG, because copyToFile
        // copies the bytes unchanged.
        return new File(activity.getCacheDir(), "chat_" + System.nanoTime() + ".jpg");
    }

    /**
     * Writes the bitmap as a JPEG into the file; returns its path, or null when it can't be
     * written. Also used by imagepicker/ImagePickerSetting.
     */
    public static String saveBitmap(Bitmap bitmap, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 on the 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Can not save the photo", e);
            return null;
        }
    }

    /**
     * Copies the picked content into the file; returns its path, or null when it can't be read.
     * Also used by imagepicker/ImagePickerSetting.
     */
    public static String copyToFile(Context context, Uri uri, File file) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // A content provider may return a null stream; the result is then null.
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Writes only the bytes read, since the last chunk is usually shorter than the
                // buffer.
                out.write(buffer, 0, read);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Can not read the picked image", e);
            return null;
        }
    }
}
