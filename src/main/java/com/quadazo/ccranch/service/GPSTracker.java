package com.quadazo.ccranch.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * The device's position from LocationManager (GPS and network providers). canGetLocation is
 * false while location permission is missing or both providers are off; the coordinates are 0
 * until a fix is known.
 */
public class GPSTracker implements LocationListener {

    /**
     * Updates come at most every 60 s (60 * 1000 ms) and only after a move of 10 m.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final Context context;
    private final LocationManager locationManager;
    private boolean canGetLocation;
    private Location location;

    public GPSTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getLocation();
    }

    /**
     * Starts listening on the enabled providers and returns the newest known fix, or null.
     */
    public Location getLocation() {
        // This is reset first, so lost permission or providers turned off since the last call read
        // as false.
        canGetLocation = false;
        // Without fine location permission, no updates are requested and the old fix, possibly
        // null, is returned.
        if (locationManager == null || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return location;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A provider the device does not have is skipped before isProviderEnabled is asked
            // about it.
            if (locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                // Updates arrive on the main looper whatever thread calls this.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                // The newer last fix wins: a network fix with time 2000 replaces a GPS fix with
                // time 1000.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        }
        return location;
    }

    public boolean canGetLocation() {
        if (!canGetLocation) {
            // Location may have been allowed since this tracker was made.
            getLocation();
        }
        return canGetLocation;
    }

    /**
     * Here 0 also means no fix, so a caller cannot tell it apart from the point 0,0.
     */
    public double getLatitude() {
        return fix() != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return fix() != null ? location.getLongitude() : 0;
    }

    public double getAltitude() {
        return fix() != null ? location.getAltitude() : 0;
    }

    public float getAccuracy() {
        return fix() != null ? location.getAccuracy() : 0;
    }

    /** The known fix, looking again (permission and providers) while there is none. */
    private Location fix() {
        return location != null ? location : getLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every update from either provider replaces the fix, even an older or less accurate one.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
