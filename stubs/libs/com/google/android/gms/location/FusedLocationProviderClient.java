// Stand-in for play-services-location's FusedLocationProviderClient (com.google.android.gms.location),
// whose library only talks to Google Play services, which these machines lack. The device's fix is
// the newest last known location of LocationManager's providers; getLastLocation answers it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A finished Task with the device's fix, null without one; failed without location permission. */
    public Task<Location> getLastLocation() {
        try {
            // Finished at once here, unlike Play services, whose Task completes later.
            return Tasks.forResult(newestFix(manager));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** The newest of the providers' last known locations, or null. */
    static Location newestFix(LocationManager manager) {
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = fix;
            }
        }
        return newest;
    }
}
