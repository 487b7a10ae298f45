/*
 * Keeps location fixes flowing to the rest of the app while the service exists, started or bound.
 * onCreate registers the service as listener on the enabled GPS and network providers, each fix
 * arrives on the main thread in onLocationChanged and goes out as a local broadcast, and onDestroy
 * unregisters it. A static flag set in onCreate and cleared in onDestroy tells callers whether an
 * instance is alive.
 */
package com.quadazo.ccranch.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tracks the signed-in user's location while it runs (started or bound) and sends each new fix
 * as a local broadcast UPDATE_LOCATION with the Location in the extra LOCATION.
 */
public class TrackerService extends Service implements LocationListener {

    public static final String UPDATE_LOCATION = "com.quadazo.ranchlife.service.TrackerService.UPDATE_LOCATION";
    public static final String LOCATION = "com.quadazo.ranchlife.ranchlife.TrackerService.LOCATION";
    /**
     * Provider hints: at most about one fix per minute (60 * 1000 = 60000 ms), and only after a
     * move of 10 m.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private static boolean running;
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public TrackerService getService() {
            return TrackerService.this;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without a location manager or fine-location permission the service still counts as
        // running but registers nothing, so it broadcasts nothing.
        if (locationManager == null || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only providers enabled right now; one enabled later is not added, as onProviderEnabled
        // does nothing.
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, it recreates the service and onCreate registers again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        running = false;
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UPDATE_LOCATION).putExtra(LOCATION, location));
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
