/*
 * Application subclass that, when the process starts, samples a location once, registers itself as
 * a static singleton, loads user preferences, starts App Center analytics and crash reporting,
 * overrides the serif font and sets up Firebase Analytics for screen tracking. Other code reaches
 * this state through getInstance() and the static gps field, both set only once onCreate runs.
 */
package com.quadazo.ccranch.app;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.aws.AWSManager;
import com.quadazo.ccranch.service.GPSTracker;
import com.quadazo.ccranch.utils.TypefaceUtil;

public class RanchLifeApplication extends Application {

    private static final String TAG = RanchLifeApplication.class.getSimpleName();
    public UserPreferences preferences;

    public static GPSTracker gps;
    private static RanchLifeApplication instance;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        gps = new GPSTracker(this);

        // Coordinates are only logged when the tracker reports a location is available; nothing is
        // stored here.
        if (gps.canGetLocation()) {
            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();
            double altitude = gps.getAltitude();
            float accuracy = gps.getAccuracy();

            Log.e(TAG, "latitude: " + latitude);
            Log.e(TAG, "longitude: " + longitude);
            Log.e(TAG, "altitude: " + altitude);
            Log.e(TAG, "accuracy:  " + accuracy);
        }

        // getInstance() returns null until this line runs and again after onTerminate.
        instance = this;

        preferences = UserPreferences.getInstance(this);
        // The app name is stored trimmed and lowercased, so " Ranch " becomes "ranch".
        preferences.setAppName(getResources().getString(R.string.app_name_api).trim().toLowerCase());

        AppCenter.start(this, "YOUR_APP_CENTER_SECRET",
                Analytics.class, Crashes.class);

        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts/raleway-regular.ttf");
        AWSManager awsManager = new AWSManager(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public void trackScreen(Activity context, String screenName) {
        // The analytics field is assigned last in onCreate, so calling this earlier throws
        // NullPointerException.
        mFirebaseAnalytics.setCurrentScreen(context, screenName, null /* class override */);
    }

    public static RanchLifeApplication getInstance() {
        return instance;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
    }

}
