// Stand-in for the MapRipple library (com.arsy.maps_library, not served by Maven Central): a ripple
// around a position on the GoogleMap it is given. startRippleMapAnimation adds a Circle there and
// animates it over and over: its radius grows from 0 to the set distance (metres) while its fill
// and stroke fade from the set transparency to fully transparent.
package com.arsy.maps_library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

public class MapRipple {

    private final GoogleMap googleMap;
    private final LatLng latLng;
    private double distance = 2000;
    private long rippleDuration = 12000;
    private float transparency = 0.5f;
    private int fillColor = Color.TRANSPARENT;
    private int strokeColor = Color.BLACK;
    private int strokeWidth = 10;
    private Circle circle;
    private ValueAnimator animator;

    /** The context is the library's for drawing; a map Circle needs none. */
    public MapRipple(GoogleMap googleMap, LatLng latLng, Context context) {
        this.googleMap = googleMap;
        this.latLng = latLng;
    }

    /** @param distance the ripple's largest radius, in metres. */
    public MapRipple withDistance(double distance) {
        this.distance = distance;
        return this;
    }

    /** @param duration milliseconds one ripple takes to spread out. */
    public MapRipple withRippleDuration(long duration) {
        this.rippleDuration = duration;
        return this;
    }

    /** @param transparency 0 (opaque) to 1 (invisible) at the ripple's start. */
    public MapRipple withTransparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public MapRipple withFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public MapRipple withStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public MapRipple withStrokewidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public void startRippleMapAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        if (circle != null) {
            circle.remove();
        }
        // A map Circle faded through its colours' alpha stands in here; the library instead grows
        // ground overlays and raises their transparency.
        circle = googleMap.addCircle(new CircleOptions()
                .center(latLng)
                .radius(0)
                .fillColor(withAlpha(fillColor, 1 - transparency))
                .strokeColor(withAlpha(strokeColor, 1 - transparency))
                .strokeWidth(strokeWidth));
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(rippleDuration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            float opacity = (1 - transparency) * (1 - fraction);
            circle.setRadius(distance * fraction);
            circle.setFillColor(withAlpha(fillColor, opacity));
            circle.setStrokeColor(withAlpha(strokeColor, opacity));
        });
        animator.start();
    }

    private static int withAlpha(int color, float opacity) {
        int alpha = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, opacity)));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
