// Stand-in for play-services-maps' GroundOverlay (com.google.android.gms.maps.model), whose library
// only draws through Google Play services, which these machines lack. The app only sizes one
// (GoogleMapFragment.OverLay) and never adds one to the map, so nothing draws it.
package com.google.android.gms.maps.model;

public final class GroundOverlay {

    private float width;

    public void setDimensions(float width) {
        this.width = width;
    }
}
