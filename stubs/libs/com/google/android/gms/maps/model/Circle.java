// Stand-in for play-services-maps' Circle (com.google.android.gms.maps.model), whose library only
// draws through Google Play services, which these machines lack: a circle on a GoogleMap. Its
// changes are drawn again at once; remove takes it off its map.
package com.google.android.gms.maps.model;

public final class Circle {

    private final CircleOptions options;
    private final Runnable changed;
    private final Runnable remover;

    /** Made by GoogleMap.addCircle: changed redraws that map, remover takes the circle off it. */
    public Circle(CircleOptions options, Runnable changed, Runnable remover) {
        this.options = options;
        this.changed = changed;
        this.remover = remover;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public float getStrokeWidth() {
        return options.strokeWidth;
    }

    public void setRadius(double radius) {
        options.radius = radius;
        changed.run();
    }

    public void setFillColor(int color) {
        options.fillColor = color;
        changed.run();
    }

    public void setStrokeColor(int color) {
        options.strokeColor = color;
        changed.run();
    }

    public void remove() {
        remover.run();
    }
}
