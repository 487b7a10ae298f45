// Stand-in for play-services-maps' MapView (com.google.android.gms.maps), whose library only draws
// through Google Play services, which these machines lack: a plain light view that holds one
// GoogleMap and draws its circles and markers' icons where the camera projects them, with no
// tiles. A tap on a marker's icon goes to the map's marker click listener; as a phone's map does,
// the markers are also told to accessibility, as nodes titled by the marker with their icon's
// bounds.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapView extends FrameLayout {

    private static final int LAND_COLOR = 0xffe8eedf;

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(LAND_COLOR);
    }

    /**
     * Does nothing. The library's MapView must be passed the activity's lifecycle calls before it
     * shows a map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    /** Hands the map to the callback, posted on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        for (Circle circle : map.circles) {
            PointF centre = projection.toScreen(circle.getCenter());
            float radius = (float) circle.getRadius() * projection.pixelsPerMetre(circle.getCenter().latitude);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(centre.x, centre.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(centre.x, centre.y, radius, paint);
        }
        for (Marker marker : map.markers) {
            canvas.drawBitmap(icon(marker), null, iconBounds(marker, projection), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lifted finger over a marker's icon does anything. Unlike the library's map, there
        // is no panning or zooming by gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            Projection projection = map.getProjection();
            // The marker drawn last is on top.
            for (int i = map.markers.size() - 1; i >= 0; i--) {
                if (iconBounds(map.markers.get(i), projection).contains(event.getX(), event.getY())) {
                    map.clickMarker(map.markers.get(i));
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return new AccessibilityNodeProvider() {
            @Override
            public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
                if (virtualViewId == HOST_VIEW_ID) {
                    AccessibilityNodeInfo host = AccessibilityNodeInfo.obtain(MapView.this);
                    onInitializeAccessibilityNodeInfo(host);
                    for (int i = 0; i < map.markers.size(); i++) {
                        host.addChild(MapView.this, i);
                    }
                    return host;
                }
                Marker marker = map.markers.get(virtualViewId);
                AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(MapView.this, virtualViewId);
                node.setParent(MapView.this);
                node.setClassName(Marker.class.getName());
                node.setContentDescription(marker.getTitle());
                Rect bounds = new Rect();
                iconBounds(marker, map.getProjection()).round(bounds);
                int[] onScreen = new int[2];
                getLocationOnScreen(onScreen);
                bounds.offset(onScreen[0], onScreen[1]);
                node.setBoundsInScreen(bounds);
                return node;
            }
        };
    }

    private Bitmap icon(Marker marker) {
        return marker.getOptions().getIcon().toBitmap(getResources());
    }

    /** Where the marker's icon is drawn: its anchor on the marker's projected position. */
    private RectF iconBounds(Marker marker, Projection projection) {
        MarkerOptions options = marker.getOptions();
        Bitmap icon = icon(marker);
        PointF at = projection.toScreen(options.getPosition());
        float left = at.x - options.getAnchorU() * icon.getWidth();
        float top = at.y - options.getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }
}
