package com.quadazo.ccranch.fragment;

import static com.quadazo.ccranch.Backend.markers;
import static com.quadazo.ccranch.Backend.tapMarker;
import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static com.quadazo.ccranch.checkin.CheckInFragmentTest.moveTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import stubserver.BackendServer;

/** The map from the feed's AR button: its position, place and memory markers, and their windows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class GoogleMapFragmentTest {

    /**
     * Started by feed, which every test calls. stopServer calls stop on it without a null check.
     */
    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
    }

    /** The user's feed with location allowed, on a phone with motion sensors, the app's requests logged. */
    private MainActivity feed(String email, Consumer<JsonObject> change) throws IOException {
        // OkHttp lines are logged at DEBUG, so answered can read them.
        ShadowLog.setLoggable("OkHttp", Log.DEBUG);
        server = Backend.start(change);
        Backend.signIn(email, "ranch123");
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        // The sensors and the location permission are set up before the activity is built.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The feed's AR button, tapped as soon as the feed's buttons have loaded. */
    private static void openMap(MainActivity main) {
        RecyclerView buttons = main.findViewById(R.id.recyclerSmartbutton);
        // The feed's buttons must have loaded and no full-screen fragment may be showing, so the
        // tap comes from the feed.
        waitFor(() -> buttons.getAdapter().getItemCount() > 0 && screen(main) == null);
        main.findViewById(R.id.ar_button).performClick();
        waitFor(() -> screen(main) instanceof GoogleMapFragment);
    }

    /** The backend's answers so far, as OkHttp logs them ("<-- 200 OK http://.../places?..."). */
    private static String answered() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OkHttp")) {
            // Only response lines are kept, not request or header lines.
            if (item.msg.startsWith("<-- ")) {
                all.append(item.msg).append('\n');
            }
        }
        return all.toString();
    }

    private static int arButtonLook(MainActivity main) {
        // The resource the background was created from tells the enabled look from the disabled
        // one.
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
        // Set before the feed loads, so the first fix is at the pool.
        moveTo(39.6405, -104.9592);
        MainActivity main = feed("resident@ccranch.test", data -> { });
        openMap(main);
        // The trailing "&" pins the distance to exactly 500, not a longer number that starts with
        // 500.
        waitFor(() -> answered().contains("/places?lat=39.6405&lng=-104.9592&distance=500&"));
        assertEquals(R.drawable.bg_button_smart_button_primary, arButtonLook(main));
        // At the pool, places are found, so memories are never asked for.
        assertFalse(answered().contains("/memories?"));
        main.onBackPressed();

        moveTo(39.633, -104.9605);
        openMap(main);
        waitFor(() -> answered().contains("/memories?lat=39.633&lng=-104.9605&"));
        // Away from the pool, the places are still asked for with 500 m before the memories.
        assertTrue(answered().contains("/places?lat=39.633&lng=-104.9605&distance=500&"));
        waitFor(() -> arButtonLook(main) == R.drawable.bg_button_smart_button_primary_disable);
        // The map's own calls: its strip of place menus.
        waitFor(() -> texts(screen(main).getView()).contains("Parks & Trails"));
    }

    /** The map left as soon as its strip of place menus shows: its late first choice is ignored. */
    @Test
    public void mapLeftAtOnceIgnoresItsLateFirstPlace() throws IOException {
        MainActivity main = feed("resident@ccranch.test", data -> { });
        openMap(main);
        waitFor(() -> texts(screen(main).getView()).contains("Parks & Trails"));
        main.onBackPressed();
        // Four seconds runs the strip's delayed first choice after the map has gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(screen(main));
        assertTrue(main.findViewById(R.id.recyclerSmartbutton).isShown());
    }

    /**
     * Ben's map at the pool, the strip's first place (Parks & Trails) with Cedar Creek Park open
     * all day and North Trailhead closed all week; his memories are only the one by the creek.
     */
    private MainActivity bensMap() throws IOException {
        moveTo(39.6405, -104.9592);
        MainActivity main = feed("resident2@ccranch.test", data -> {
            data.getAsJsonArray("memories").remove(3);
            for (JsonElement place : data.getAsJsonArray("places")) {
                JsonObject periods = place.getAsJsonObject().getAsJsonObject("open_periods");
                // The keys of a copy are walked, because removing days from periods while walking
                // its own key set would fail.
                for (String day : periods.deepCopy().keySet()) {
                    // Place 103 loses every day. All other places get every day from 00:00 to
                    // 23:59.
                    if (place.getAsJsonObject().get("id").getAsInt() == 103) {
                        periods.remove(day);
                    } else {
                        periods.getAsJsonObject(day).addProperty("open", "00:00");
                        periods.getAsJsonObject(day).addProperty("close", "23:59");
                    }
                }
            }
        });
        openMap(main);
        waitFor(() -> texts(screen(main).getView()).contains("Parks & Trails"));
        // Three seconds lets the first place's late items arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Two place markers plus the position marker, which has no title.
        waitFor(() -> markers(map(main)).size() == 3);
        return main;
    }

    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (AccessibilityNodeInfo marker : markers(map(main))) {
            // The position marker's null description becomes "null", which the expected lists use.
            titles.add(String.valueOf(marker.getContentDescription()));
        }
        // Sorted so that the expected lists do not depend on marker order.
        Collections.sort(titles);
        return titles;
    }

    private static View map(MainActivity main) {
        return screen(main).getView().findViewById(R.id.map);
    }

    private static Rect bounds(MainActivity main, String title) {
        for (AccessibilityNodeInfo marker : markers(map(main))) {
            if (TextUtils.equals(title, marker.getContentDescription())) {
                Rect bounds = new Rect();
                marker.getBoundsInScreen(bounds);
                return bounds;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** The map's pixel at the middle of the marker's icon. */
    private static int colorOf(MainActivity main, String title) {
        View map = map(main);
        Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(drawn));
        int[] onScreen = new int[2];
        map.getLocationOnScreen(onScreen);
        Rect bounds = bounds(main, title);
        // The bounds are on screen, while the bitmap starts at the map's corner, so the map's
        // screen position is subtracted.
        return drawn.getPixel(bounds.centerX() - onScreen[0], bounds.centerY() - onScreen[1]);
    }

    private static int middleOf(MainActivity main, int drawable) {
        Bitmap icon = BitmapFactory.decodeResource(main.getResources(), drawable);
        // The middle pixel of the marker drawable is what the drawn marker's centre must equal.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    /**
     * Ben's position marker at his fix, with the strip's first place's items (3 s late), green
     * when open and orange when closed; the zoom buttons halve and double the distance between them.
     */
    @Test
    public void mapDrawsThePositionAndTheFirstPlacesItemsByOpeningAndZooms() throws IOException {
        MainActivity main = bensMap();
        int apart = bounds(main, "North Trailhead").centerX() - bounds(main, "Cedar Creek Park").centerX();
        // Ben is a third of the way east from Cedar Creek Park to North Trailhead.
        assertEquals(apart / 3.0, bounds(main, null).centerX() - bounds(main, "Cedar Creek Park").centerX(), 1);
        screen(main).getView().findViewById(R.id.zoom_out).performClick();
        int zoomedOut = bounds(main, "North Trailhead").centerX() - bounds(main, "Cedar Creek Park").centerX();
        // Zooming out halves the pixel distance. The tolerance is 1 px each time.
        assertEquals(apart / 2.0, zoomedOut, 1);
        assertEquals(middleOf(main, R.drawable.green_location_marker), colorOf(main, "Cedar Creek Park"));
        assertEquals(middleOf(main, R.drawable.orange_location_marker), colorOf(main, "North Trailhead"));
        screen(main).getView().findViewById(R.id.zoom_in).performClick();
        // Zooming in after zooming out restores the first distance.
        assertEquals(apart, bounds(main, "North Trailhead").centerX() - bounds(main, "Cedar Creek Park").centerX(), 1);
    }

    /**
     * A place marker's tap opens its window (name, opening); the window's tap opens the place's
     * details over the map, and back returns to the map with its markers.
     */
    @Test
    public void placeMarkerOpensItsWindowAndTheWindowThePlacesDetails() throws IOException {
        MainActivity main = bensMap();
        // Zoomed out, the park's marker is on the screen.
        screen(main).getView().findViewById(R.id.zoom_out).performClick();
        tapMarker(main, "Cedar Creek Park");
        View window = screen(main).getView().findViewById(R.id.main_layout);
        assertTrue(window.isShown());
        assertEquals("Cedar Creek Park\nOpen Now\n", texts(window.findViewById(R.id.marker_title)) + texts(window.findViewById(R.id.open_or_close)));

        window.performClick();
        waitFor(() -> screen(main) instanceof PADetailsFragment && texts(screen(main).getView()).contains("Cedar Creek Park"));
        main.onBackPressed();
        // Lets the back press finish before the map is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(main) instanceof GoogleMapFragment);
        // The marker's window stays closed after returning from the details.
        assertFalse(screen(main).getView().findViewById(R.id.main_layout) != null && screen(main).getView().findViewById(R.id.main_layout).isShown());
        // The position marker shows as "null".
        assertEquals(Arrays.asList("Cedar Creek Park", "North Trailhead", "null"), titles(main));
    }

    /**
     * The memory button adds Ben's memories to the map; a memory's tap opens its window. Another
     * place of the strip redraws the map: its items, the memories, and Ben's position at the pool.
     */
    @Test
    public void memoriesAndAnotherPlaceRedrawTheMap() throws IOException {
        MainActivity main = bensMap();
        screen(main).getView().findViewById(R.id.memory_button).performClick();
        waitFor(() -> titles(main).contains("Heron on the creek"));
        tapMarker(main, "Heron on the creek");
        assertTrue(screen(main).getView().findViewById(R.id.card_memory_image).isShown());

        RecyclerView strip = screen(main).getView().findViewById(R.id.place_recycler);
        // The strip must hold two places before the second one is scrolled into view.
        waitFor(() -> strip.getAdapter().getItemCount() == 2);
        strip.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> rows = new ArrayList<>();
        // findViewsWithText takes an ArrayList, hence the cast.
        strip.findViewsWithText((ArrayList<View>) rows, "Recreation Centers", View.FIND_VIEWS_WITH_TEXT);
        // The click goes to the row holding the text, not to the text view.
        strip.findContainingItemView(rows.get(0)).performClick();
        waitFor(() -> titles(main).contains("Ranch House Pool"));
        assertEquals(Arrays.asList("Fitness Center", "Heron on the creek", "Ranch House Pool", "null"), titles(main));
        Rect pool = bounds(main, "Ranch House Pool");
        Rect position = bounds(main, null);
        // The position marker sits centred on the pool's marker, its centre at that marker's
        // bottom edge.
        assertEquals(pool.centerX(), position.centerX(), 1);
        assertEquals(pool.bottom, position.centerY(), 1);
    }

    /**
     * Cedar Creek Park, marked for AR but not for the map, turns the map's AR button on; with a fix
     * whose height is 150 m off, the button waits for a better one, and leaving the map ends the wait.
     */
    @Test
    public void leavingTheMapEndsTheArWaitForABetterFix() throws IOException {
        MainActivity main = feed("resident@ccranch.test", data -> {
            for (JsonElement place : data.getAsJsonArray("places")) {
                if (place.getAsJsonObject().get("id").getAsInt() == 102) {
                    // Place 102 loses "map" from its ui_features but keeps its other features.
                    place.getAsJsonObject().getAsJsonArray("ui_features").remove(new JsonPrimitive("map"));
                }
            }
        });
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix.setLatitude(39.6405);
        fix.setLongitude(-104.9592);
        // Horizontal accuracy is 10 m. Vertical accuracy is 150 m.
        fix.setAccuracy(10);
        fix.setVerticalAccuracyMeters(150);
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        openMap(main);
        waitFor(() -> texts(screen(main).getView()).contains("Parks & Trails"));
        screen(main).getView().findViewById(R.id.ar_button).performClick();
        // After one second the wait dialog for a better fix is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());

        main.onBackPressed();
        // Three seconds after leaving, the wait must be over and its dialog gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(screen(main));
        assertFalse(wait.isShowing());
    }
}
