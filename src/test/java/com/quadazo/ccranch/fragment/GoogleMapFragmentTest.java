package com.quadazo.ccranch.fragment;

import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static com.quadazo.ccranch.checkin.CheckInFragmentTest.moveTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.IOException;
import java.time.Duration;

import stubserver.BackendServer;

/** The map from the feed's AR button, as far as Play services' map (which does not render here). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class GoogleMapFragmentTest {

    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
    }

    /** Rita's feed with location allowed, on a phone with motion sensors, the app's requests logged. */
    private MainActivity feed() throws IOException {
        ShadowLog.setLoggable("OkHttp", Log.DEBUG);
        server = Backend.start(data -> { });
        Backend.signIn("resident@ccranch.test", "ranch123");
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The feed's AR button, tapped as soon as the feed's buttons have loaded. */
    private static void openMap(MainActivity main) {
        RecyclerView buttons = main.findViewById(R.id.recyclerSmartbutton);
        waitFor(() -> buttons.getAdapter().getItemCount() > 0 && screen(main) == null);
        main.findViewById(R.id.ar_button).performClick();
        waitFor(() -> screen(main) instanceof GoogleMapFragment);
    }

    /** The backend's answers so far, as OkHttp logs them ("<-- 200 OK http://.../places?..."). */
    private static String answered() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OkHttp")) {
            if (item.msg.startsWith("<-- ")) {
                all.append(item.msg).append('\n');
            }
        }
        return all.toString();
    }

    private static int arButtonLook(MainActivity main) {
        return shadowOf(screen(main).getView().findViewById(R.id.ar_button).getBackground()).getCreatedFromResId();
    }

    /**
     * Tapped right after the feed loads, the AR button hands the map the feed's check-in button:
     * at the pool its 500 m find places (the AR button stays enabled); 750 m south of the fitness
     * center they find none (the AR button's 800 m would), so the memories are asked and the AR
     * button is shown disabled.
     */
    @Test
    public void feedsArButtonLooksForPlacesWithinTheCheckInButtonsRadius() throws IOException {
        moveTo(39.6405, -104.9592);
        MainActivity main = feed();
        openMap(main);
        waitFor(() -> answered().contains("/places?lat=39.6405&lng=-104.9592&distance=500&"));
        assertEquals(R.drawable.bg_button_smart_button_primary, arButtonLook(main));
        assertFalse(answered().contains("/memories?"));
        main.onBackPressed();

        moveTo(39.633, -104.9605);
        openMap(main);
        waitFor(() -> answered().contains("/memories?lat=39.633&lng=-104.9605&"));
        assertTrue(answered().contains("/places?lat=39.633&lng=-104.9605&distance=500&"));
        waitFor(() -> arButtonLook(main) == R.drawable.bg_button_smart_button_primary_disable);
        // The map's own calls: its strip of place menus; the map itself stops at Play services.
        waitFor(() -> texts(screen(main).getView()).contains("Parks & Trails"));
    }

    /** The map left as soon as its strip of place menus shows: its late first choice is ignored. */
    @Test
    public void mapLeftAtOnceIgnoresItsLateFirstPlace() throws IOException {
        MainActivity main = feed();
        openMap(main);
        waitFor(() -> texts(screen(main).getView()).contains("Parks & Trails"));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(screen(main));
        assertTrue(main.findViewById(R.id.recyclerSmartbutton).isShown());
    }
}
