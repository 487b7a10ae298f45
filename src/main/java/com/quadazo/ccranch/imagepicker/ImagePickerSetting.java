package com.quadazo.ccranch.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.multipleimagepicker.ImagePicker;

import java.io.File;

/**
 * Lets the user take a photo or pick one from the gallery for the profile picture. The host
 * starts the intents it is handed (ImagePickerInterfaceSetting) with GALLERY_REQUEST_CODE and
 * CAMERA_REQUEST_CODE and passes the results back to onActivityResult; the picture comes back as
 * a Bitmap and the path of a file holding it.
 */
public class ImagePickerSetting {

    /**
     * Different values let onActivityResult tell which of the two requests a result belongs to;
     * the host must start each intent with its own code.
     */
    public static final int GALLERY_REQUEST_CODE = 123;
    public static final int CAMERA_REQUEST_CODE = 456;

    public interface OnGetBitmapListener {
        void onGetBitmap(Bitmap bitmap, String path);
    }

    private final Activity activity;
    private final ImagePickerInterfaceSetting handler;
    private OnGetBitmapListener onGetBitmapListener;

    public ImagePickerSetting(Activity activity, ImagePickerInterfaceSetting handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void setOnGetBitmapListener(OnGetBitmapListener onGetBitmapListener) {
        this.onGetBitmapListener = onGetBitmapListener;
    }

    /**
     * Asks whether to take a photo or choose one from the gallery, and hands the matching intent
     * to the host.
     */
    public void createImageChooser() {
        // Position 0 is the camera and any other position is the gallery, so reordering these
        // items means changing the check on which.
        String[] items = {activity.getString(R.string.image_picker_camera), activity.getString(R.string.image_picker_gallery)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.image_picker_title)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        handler.handleCamera(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        handler.handleGallery(intent);
                    }
                })
                .setNegativeButton(R.string.image_picker_cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Takes a successful result of either request: the gallery's picked image (uri) or the
     * camera's photo (the "data" bitmap of its result, or uri when it wrote to one). The picture
     * is saved to a file of the app and reported with its path.
     */
    public void onActivityResult(int requestCode, Uri uri, Intent data) {
        String path = null;
        // A camera result can carry its photo as a Bitmap under the "data" extra. The instanceof
        // check keeps a missing or other-typed extra from reaching the cast, so that case falls
        // through to the uri.
        if (requestCode == CAMERA_REQUEST_CODE && data != null && data.getExtras() != null
                && data.getExtras().get("data") instanceof Bitmap) {
            path = ImagePicker.saveBitmap((Bitmap) data.getExtras().get("data"), newImageFile());
        } else if (requestCode == GALLERY_REQUEST_CODE || requestCode == CAMERA_REQUEST_CODE) {
            // The uri handed in by the host wins over the one inside the result intent.
            Uri source = uri != null ? uri : (data != null ? data.getData() : null);
            if (source != null) {
                path = ImagePicker.copyToFile(activity, source, newImageFile());
            }
        }
        // Nothing is reported for an unknown request code, a result with no picture, or a save
        // that gave back no path.
        if (path == null) {
            return;
        }
        // BitmapFactory returns null if the file cannot be decoded, and the listener receives that
        // null as is.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (onGetBitmapListener != null) {
            onGetBitmapListener.onGetBitmap(bitmap, path);
        }
    }

    private File newImageFile() {
        // The time stamp gives each picture its own file in the cache directory. Two pictures in
        // the same millisecond would share a name.
        return new File(activity.getCacheDir(), "profile_" + System.currentTimeMillis() + ".jpg");
    }
}
