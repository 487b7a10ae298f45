// Stand-in for play-services-location's LocationRequest (com.google.android.gms.location), whose
// library only talks to Google Play services, which these machines lack: the wanted update rate
// and priority. The fastest interval is the least time between two fixes the listener gets; every
// provider of the device is asked, whatever the priority.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 3_600_000;
    long fastestInterval = 600_000;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    /**
     * Unused here; Play services aims at this rate.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
