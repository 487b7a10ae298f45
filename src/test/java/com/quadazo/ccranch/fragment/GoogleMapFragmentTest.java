package com.quadazo.ccranch.fragment;

import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static com.quadazo.ccranch.checkin.CheckInFragmentTest.moveTo;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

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
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.IOException;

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

    /**
     * 750 m south of the fitness center the check-in button's radius (500 m) finds no place (the
     * feed's AR button's 800 m would), so the memories are asked, and the map's AR button is shown
     * disabled.
     */
    @Test
    public void feedsArButtonLooksForPlacesWithinTheCheckInButtonsRadius() throws IOException {
        server = Backend.start(data -> { });
        Backend.signIn("resident@ccranch.test", "ranch123");
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        moveTo(39.633, -104.9605);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView buttons = main.findViewById(R.id.recyclerSmartbutton);
        waitFor(() -> buttons.getAdapter().getItemCount() > 0);
        // The user swipes through the feed's buttons, past the (hidden) check-in button.
        for (int i = 0; i < buttons.getAdapter().getItemCount(); i++) {
            buttons.scrollToPosition(i);
            waitFor(() -> true);
        }

        main.findViewById(R.id.ar_button).performClick();
        waitFor(() -> screen(main) instanceof GoogleMapFragment && shadowOf(screen(main).getView()
                .findViewById(R.id.ar_button).getBackground()).getCreatedFromResId() == R.drawable.bg_button_smart_button_primary_disable);
        // The map's own calls: its strip of place menus; the map itself stops at Play services.
        waitFor(() -> texts(screen(main).getView()).contains("Parks & Trails"));
    }
}
