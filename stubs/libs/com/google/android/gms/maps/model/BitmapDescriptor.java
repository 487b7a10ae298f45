// Stand-in for play-services-maps' BitmapDescriptor (com.google.android.gms.maps.model), whose
// library only draws through Google Play services, which these machines lack: a marker's icon, a
// bitmap, a drawable resource or the default pin in a hue. The map turns it into a bitmap when it
// draws, with its own resources.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptor {

    private static final int PIN_SIZE_PX = 40;

    private Bitmap bitmap;
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The icon as drawn: the bitmap, the decoded resource, or a round pin of the hue. */
    public Bitmap toBitmap(Resources resources) {
        if (bitmap == null && resourceId != 0) {
            bitmap = BitmapFactory.decodeResource(resources, resourceId);
        } else if (bitmap == null) {
            bitmap = Bitmap.createBitmap(PIN_SIZE_PX, PIN_SIZE_PX, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[]{hue, 1f, 0.9f}));
            new Canvas(bitmap).drawCircle(PIN_SIZE_PX / 2f, PIN_SIZE_PX / 2f, PIN_SIZE_PX / 2f, paint);
        }
        return bitmap;
    }
}
