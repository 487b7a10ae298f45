// Stand-in for the appolica interactive-info-window library (not served by Maven Central): an info
// window is a Fragment shown over the map at a position, lifted above the marker by the marker's
// size (MarkerSpecification). InfoWindowManager shows and hides it.
package com.appolica.interactiveinfowindow;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

public class InfoWindow {

    private LatLng position;
    private final MarkerSpecification markerSpec;
    private final Fragment windowFragment;

    public InfoWindow(LatLng position, MarkerSpecification markerSpec, Fragment windowFragment) {
        this.position = position;
        this.markerSpec = markerSpec;
        this.windowFragment = windowFragment;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public MarkerSpecification getMarkerSpec() {
        return markerSpec;
    }

    public Fragment getWindowFragment() {
        return windowFragment;
    }

    /** How far the window's bottom centre sits from the marker's position, in pixels. */
    public static class MarkerSpecification {
        private final int offsetX;
        private final int offsetY;

        /**
         * @param offsetX shift to the right of the position.
         * @param offsetY lift above the position (the marker's height).
         */
        public MarkerSpecification(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }
    }
}
