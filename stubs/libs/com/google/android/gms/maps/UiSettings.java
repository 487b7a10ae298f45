// Stand-in for play-services-maps' UiSettings (com.google.android.gms.maps), whose library only
// draws through Google Play services, which these machines lack. The stand-in's map has no
// gestures or buttons of its own besides marker taps, so these are only kept.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean scrollGesturesEnabled = true;
    private boolean myLocationButtonEnabled = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
