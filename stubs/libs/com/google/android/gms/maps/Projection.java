// Stand-in for play-services-maps' Projection (com.google.android.gms.maps), whose library only
// draws through Google Play services, which these machines lack: Web Mercator with 256 px tiles,
// the camera's target at the middle of the map's view.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private static final double TILE_PX = 256;

    private final LatLng target;
    private final float zoom;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        PointF point = toScreen(location);
        return new Point(Math.round(point.x), Math.round(point.y));
    }

    PointF toScreen(LatLng location) {
        double[] world = world(location);
        double[] centre = world(target);
        return new PointF((float) (world[0] - centre[0] + width / 2.0), (float) (world[1] - centre[1] + height / 2.0));
    }

    /** Pixels per metre on the ground at that latitude. */
    float pixelsPerMetre(double latitude) {
        double worldPx = TILE_PX * Math.pow(2, zoom);
        return (float) (worldPx / (2 * Math.PI * 6378137 * Math.cos(Math.toRadians(latitude))));
    }

    private double[] world(LatLng location) {
        double worldPx = TILE_PX * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(location.latitude));
        double x = (location.longitude + 180) / 360 * worldPx;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldPx;
        return new double[]{x, y};
    }
}
