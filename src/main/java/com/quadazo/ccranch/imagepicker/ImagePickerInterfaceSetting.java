/*
 * Declares two callbacks that each take an Intent, one for camera and one for gallery.
 */
package com.quadazo.ccranch.imagepicker;

import android.content.Intent;

public interface ImagePickerInterfaceSetting {
    public void handleCamera(Intent intent);
    public void handleGallery(Intent intent);
}
