// Stand-in for play-services-maps' OnMapReadyCallback (com.google.android.gms.maps), whose library
// only draws through Google Play services, which these machines lack.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
