// Stand-in for play-services-location's LocationListener (com.google.android.gms.location), whose
// library only talks to Google Play services, which these machines lack: the listener that
// LocationServices.FusedLocationApi.requestLocationUpdates hands each fix to.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
