// Stand-in for play-services-maps' CameraUpdate (com.google.android.gms.maps), whose library only
// draws through Google Play services, which these machines lack: a move of the camera to a target,
// to a zoom, or by a zoom step; what it leaves null stays as it is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final Float zoom;
    final float zoomBy;

    CameraUpdate(LatLng target, Float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }
}
