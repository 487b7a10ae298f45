/*
 * Tests MainActivity under Robolectric against a stub backend on a tall screen configuration. It
 * covers the guest start through SplashActivity, the side menu and its root screens, the login
 * bar's sign-in and sign-out, and fingerprint sign-in again through StartupActivity. It also
 * covers forgotten-password dialogs, push extras and back handling, the augmented-reality place
 * picker, and shake-to-list-doors. Most steps poll with waitFor until the screen, a dialog or a
 * toast reaches the expected state. Each test starts exactly one server, through signedIn, asGuest
 * or directly, and the @After method stops it. State is shared through the UserPreferences
 * singleton and static fields such as MainActivity.tvName, lay_login, menuItemFragmentName,
 * Constants.user and BLEUtils.blCanShake.
 */
package com.quadazo.ccranch.activity;

import static com.quadazo.ccranch.Backend.dialogText;
import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.adapter.CustomMenuButtonAdapter;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.dialog.CustomMenuDialog;
import com.quadazo.ccranch.dialog.LoginDialog;
import com.quadazo.ccranch.fragment.EventDetailFragment;
import com.quadazo.ccranch.fragment.FollowingFragment;
import com.quadazo.ccranch.fragment.MyRanchLifeFragment;
import com.quadazo.ccranch.fragment.PADetailsFragment;
import com.quadazo.ccranch.fragment.PAFragment;
import com.quadazo.ccranch.fragment.RecurringFragment;
import com.quadazo.ccranch.fragment.SettingFragment;
import com.quadazo.ccranch.hereandhounds.activity.EyeViewActivity;
import com.quadazo.ccranch.nordic.BLEUtils;
import com.quadazo.ccranch.service.TrackerService;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import stubserver.BackendServer;

/** A tall screen, so that every row of the side menu is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MainActivityTest {

    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Signs a resident in on the backend and sets the first-time flag and Constants.user before
     * the activity is built. MainActivity is therefore created as an already signed-in user. The
     * intent may be null when no extras are needed.
     */
    private MainActivity signedIn(Intent intent) throws IOException {
        server = Backend.start(data -> { });
        Backend.signIn("resident@ccranch.test", "ranch123");
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Returns the fragment in the full-screen container, or null when nothing is shown over the
     * feed.
     */
    private static Fragment fullScreen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
    }

    /** The launcher's way in: the splash signs in as a guest and opens MainActivity. */
    private MainActivity asGuest() throws IOException {
        // The splash decides where to go next by itself. The test waits for its started intent and
        // builds MainActivity from that intent, so MainActivity gets exactly the extras the splash
        // put in.
        server = Backend.start(data -> { });
        UserPreferences.getInstance().setFirstTime(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    @Test
    public void guestStartShowsTheFeedFromTheBackend() throws IOException {
        MainActivity main = asGuest();

        // Both the item title and its status line from the sample data must be shown before the
        // checks below run.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Reserve the Pool")
                && texts(main.getWindow().getDecorView()).contains("The pool is closed until 12:00"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container) instanceof MyRanchLifeFragment);
        // A guest's name label shows the sign-in string instead of a name.
        assertEquals(main.getString(R.string.sign_in), MainActivity.tvName.getText().toString());
    }

    @Test
    public void sideMenuOpensEachRootScreenAndLeavesOutHiddenOnes() throws IOException {
        MainActivity main = signedIn(null);
        // Stored after the activity is created but before the menu is first opened. The stored
        // value is a JSON array of hidden keys.
        UserPreferences.getInstance().setHiddenMenu("[\"fitness\"]");
        // Built-in entries, fitness hidden, then the sample data's menus: two of places, two of events.
        Class<?>[] screens = {MyRanchLifeFragment.class, FollowingFragment.class, SettingFragment.class, PAFragment.class,
                PAFragment.class, RecurringFragment.class, RecurringFragment.class, RecurringFragment.class,
                PAFragment.class, PAFragment.class, RecurringFragment.class, RecurringFragment.class};
        // Each pass opens the menu again through the home item, because every pick is expected to
        // close the dialog.
        for (int i = 0; i < screens.length; i++) {
            main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomMenuDialog && ShadowDialog.getLatestDialog().isShowing());
            CustomMenuDialog menu = (CustomMenuDialog) ShadowDialog.getLatestDialog();
            RecyclerView list = menu.customMenuRecycler;
            // The row count must equal the screens array length, 12. This holds only with fitness
            // left out.
            assertEquals(screens.length, list.getAdapter().getItemCount());
            if (i == 0) {
                assertTrue(texts(menu.getWindow().getDecorView()).contains("Dining Nights"));
                assertFalse(texts(menu.getWindow().getDecorView()).contains("Fitness"));
                // The first entry is tapped through the dialog's own button rather than a row. The
                // check below expects it to clear any full-screen fragment and leave
                // menuItemFragmentName empty.
                menu.firstMenuButton.performClick();
            } else {
                ((CustomMenuButtonAdapter.MyViewHolder) list.findViewHolderForAdapterPosition(i)).firstMenuItem.performClick();
            }
            // With an always-true condition, waitFor returns after whatever it runs before its
            // first check, so the click's queued work can finish.
            waitFor(() -> true);

            assertFalse(menu.isShowing());
            if (i == 0) {
                assertNull(fullScreen(main));
                assertEquals("", MainActivity.menuItemFragmentName);
            } else {
                assertEquals(screens[i], fullScreen(main).getClass());
                // The back stack stays at exactly one entry on every pass, so picking a second
                // screen is expected to replace the first rather than stack on it.
                assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
                assertEquals(screens[i].getSimpleName(), MainActivity.menuItemFragmentName);
            }
        }
    }

    /**
     * A guest's bar opens the login dialog and signs in; the signed-in user's bar signs out, and
     * the fingerprint then signs in again.
     */
    @Test
    public void loginBarSignsAGuestInAndTheUserOut() throws IOException {
        MainActivity main = asGuest();

        // On a guest, the static login bar opens the LoginDialog.
        MainActivity.lay_login.performClick();
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        login.activity_login_et_sign_email.setText("resident@ccranch.test");
        login.activity_login_et_sign_pwd.setText("wrong");
        login.activity_login_btn_signin.performClick();
        // A wrong password shows the server's message and starts nothing, so the dialog can be
        // reused with the right password.
        waitFor(() -> dialogText().contains("Invalid email or password."));
        assertNull(shadowOf(main).getNextStartedActivity());

        login.activity_login_et_sign_pwd.setText("ranch123");
        login.activity_login_btn_signin.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // A successful sign-in restarts MainActivity. The intent is only peeked here and taken for
        // real when rita is built.
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(User.NORMAL, Constants.user);
        // Preferences keep the short name "Rita", while the label later shows the full "Rita
        // Alvarez".
        assertEquals("Rita", UserPreferences.getInstance().getName());

        MainActivity rita = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> texts(rita.getWindow().getDecorView()).contains("Reserve the Pool"));
        MainActivity.lay_login.performClick();
        // For a signed-in user, the same bar asks the sign-out question. The negative button must
        // change nothing.
        assertTrue(dialogText().contains(rita.getString(R.string.sign_out_question)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(rita).getNextStartedActivity());
        // The token is saved before sign-out so the test can show afterwards that the server
        // rejects it.
        String token = UserPreferences.getInstance().getUserToken();
        MainActivity.lay_login.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(rita).peekNextStartedActivity() != null);

        Intent startup = shadowOf(rita).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
        assertTrue(rita.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        // Sign-out is expected to unbind one service connection and stop TrackerService.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        UserPreferences prefs = UserPreferences.getInstance();
        assertFalse(prefs.isLogin());
        assertEquals("", prefs.getUserToken());
        // The email, password and biometric flag survive sign-out, while the login flag and token
        // are cleared. That is what lets the fingerprint sign in again below.
        assertEquals("resident@ccranch.test", prefs.getEmail());
        assertEquals("ranch123", prefs.getPwd());
        assertTrue(prefs.isBiomatric());
        // The server has ended the session.
        HttpURLConnection me = (HttpURLConnection) new URL(server.apiUrl() + "users/me").openConnection();
        me.setRequestProperty("Authorization", "Token token=" + token);
        assertEquals(401, me.getResponseCode());

        BiometricManager sensor = app.getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(sensor)).setCanAuthenticate(true);
        // Makes the biometric hardware report that it can authenticate, then runs StartupActivity
        // from the sign-out intent. The prompt is expected to appear on its own.
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class, startup).setup();
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A cancelled prompt must start nothing and keep the user signed out.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        waitFor(() -> true);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertFalse(prefs.isLogin());
        // Pausing and resuming is expected to show the prompt again.
        controller.pause().resume();
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        waitFor(() -> texts(again.getWindow().getDecorView()).contains("Reserve the Pool"));
        // The fingerprint session reaches the same resident's feed with the full name.
        assertEquals("Rita Alvarez", MainActivity.tvName.getText().toString());
    }

    /** The login dialog's forgotten password: an empty or unknown email is refused, a known one sent its email. */
    @Test
    public void forgotPasswordFromTheLoginDialog() throws IOException {
        asGuest();
        MainActivity.lay_login.performClick();
        ((LoginDialog) ShadowDialog.getLatestDialog()).txt_forgot_password.performClick();
        Dialog forgot = ShadowDialog.getLatestDialog();
        EditText email = forgot.findViewById(R.id.dialog_forgot_pwd_et_email);
        // Both an empty and a malformed email get the same toast, and the dialog stays open.
        for (String refused : new String[]{"", "resident@"}) {
            email.setText(refused);
            forgot.findViewById(R.id.activity_forgot_password_btn).performClick();
            waitFor(() -> "Please enter a valid email.".equals(ShadowToast.getTextOfLatestToast()));
            // Clears the toast so the next wait cannot pass on the previous one.
            ShadowToast.reset();
            assertTrue(forgot.isShowing());
        }
        email.setText("resident@ccranch.test");
        forgot.findViewById(R.id.activity_forgot_password_btn).performClick();
        waitFor(() -> "We have sent you an email to reset your password.".equals(ShadowToast.getTextOfLatestToast()));
        // A known email closes the dialog after the confirmation toast.
        assertFalse(forgot.isShowing());
    }

    @Test
    public void pushExtrasOpenTheirScreenAndBackWarnsBeforeLeaving() throws IOException {
        // The "arn" extra with an "event:" prefix is expected to open the event detail over the
        // feed.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("arn", "event:206");
        MainActivity main = signedIn(push);
        waitFor(() -> true);
        assertTrue(fullScreen(main) instanceof EventDetailFragment);

        // Back is handled in three stages. The first press pops the full-screen fragment with no
        // toast, the second only warns with press_back_again, and the third finishes the activity.
        main.onBackPressed();
        waitFor(() -> true);
        assertNull(fullScreen(main));
        assertNull(ShadowToast.getLatestToast());
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A bare id with itemType "place" opens place details instead of an event.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(push).putExtra("arn", "101").putExtra("itemType", "place")).setup().get();
        waitFor(() -> true);
        assertTrue(fullScreen(main) instanceof PADetailsFragment);

        // No wait here: the category extra must open RecurringFragment during setup itself.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("category", "upcoming_events")).setup().get();
        assertTrue(fullScreen(main) instanceof RecurringFragment);
    }

    /**
     * Registers an accelerometer and a magnetic-field sensor. Without them, exploring shows the
     * not-supported toast, as the first attempt in the AR test shows.
     */
    private static void addMotionSensors() {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** Taps the smart button with that title in the list of that id, swiping the list to it. */
    private static void tapButton(RecyclerView list, String title) {
        // Each position is scrolled to before lookup so the RecyclerView binds a view holder for
        // it. An unbound row returns null and is skipped. A row matches only when its whole text
        // is the title followed by a newline. If no row matches, an AssertionError names the
        // title.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            waitFor(() -> true);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && texts(row.itemView).equals(title + "\n")) {
                row.itemView.findViewById(R.id.txtTitle).performClick();
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no button " + title);
    }

    /** The pool's "Explore Nearby", from the feed's "Ranch House Pool". */
    private static void exploreFromThePool(MainActivity main) {
        // Waits until the feed's smart buttons have loaded before searching them.
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.recyclerSmartbutton)).getAdapter().getItemCount() > 0);
        tapButton(main.findViewById(R.id.recyclerSmartbutton), "Ranch House Pool");
        // The detail screen loads its own smart buttons, so the wait covers both the fragment and
        // its list.
        waitFor(() -> fullScreen(main) instanceof PADetailsFragment
                && ((RecyclerView) fullScreen(main).getView().findViewById(R.id.recyclerSmartbutton)).getAdapter().getItemCount() > 0);
        tapButton(fullScreen(main).getView().findViewById(R.id.recyclerSmartbutton), "Explore Nearby");
    }

    @Test
    public void augmentedRealityListsNearbyPlacesAndOpensThePickedOne() throws IOException {
        MainActivity main = signedIn(null);
        Application app = RuntimeEnvironment.getApplication();
        // Grants fine location and simulates a 10 m GPS fix at the pool. The AR list below is then
        // expected to put "Ranch House Pool" first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location pool = new Location(LocationManager.GPS_PROVIDER);
        pool.setLatitude(39.6405);
        pool.setLongitude(-104.9592);
        pool.setAccuracy(10);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(pool);
        exploreFromThePool(main);
        // The first try runs before the motion sensors exist and must end with the not-supported
        // toast.
        assertEquals(main.getString(R.string.phone_not_support_ar_message), ShadowToast.getTextOfLatestToast());

        addMotionSensors();
        // Back pops the pool details, so the second try starts from the feed again.
        main.onBackPressed();
        exploreFromThePool(main);
        // The AR screen is started for a result.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent ar = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EyeViewActivity.class.getName(), ar.getComponent().getClassName());

        EyeViewActivity eye = Robolectric.buildActivity(EyeViewActivity.class, ar).setup().get();
        ListView places = eye.findViewById(R.id.eye_view_list);
        assertTrue(places.getAdapter().getItem(0).toString().startsWith("Ranch House Pool"));
        shadowOf(places).performItemClick(0);
        // The picked item's result is handed back to MainActivity explicitly, because Robolectric
        // does not deliver results between separately built activities.
        shadowOf(main).receiveResult(ar, shadowOf(eye).getResultCode(), shadowOf(eye).getResultIntent());
        waitFor(() -> true);
        assertTrue(fullScreen(main) instanceof PADetailsFragment);
    }

    /**
     * Builds an accelerometer event with the given x, y and z values.
     */
    private static SensorEvent acceleration(float x, float y, float z) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, y, z}).build();
    }

    @Test
    public void shakeListsTheDoorsOnceTheUserIsLoaded() throws IOException {
        addMotionSensors();
        MainActivity main = signedIn(null);
        ShadowSensorManager sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
        // Shaking is only checked once the flag says the signed-in user has loaded.
        waitFor(() -> BLEUtils.blCanShake);

        // A phone at rest, with only gravity on z, must not open the doors dialog. A jolt of 28 on
        // x and 6 on y must open it.
        sensors.sendSensorEventToListeners(acceleration(0, 0, 9.8f));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rvDevices) != null);
        sensors.sendSensorEventToListeners(acceleration(28, 6, 9.8f));
        Dialog doors = ShadowDialog.getLatestDialog();
        assertTrue(doors.isShowing() && doors.findViewById(R.id.rvDevices) != null);
        // A second jolt while the dialog is showing must not open another one.
        sensors.sendSensorEventToListeners(acceleration(28, 6, 9.8f));
        assertEquals(doors, ShadowDialog.getLatestDialog());

        doors.findViewById(R.id.btnCancelDevices).performClick();
        assertFalse(doors.isShowing());
        // After cancelling, the test waits for the flag to come back before shaking again.
        waitFor(() -> BLEUtils.blCanShake);

        // The scan finds no door here, and after five seconds says so.
        sensors.sendSensorEventToListeners(acceleration(28, 6, 9.8f));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing() && again != doors);
        // Advances the main looper by five seconds so the scan's timeout runs. The dialog closes,
        // no_door_device_found is toasted and shaking is allowed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(again.isShowing());
        assertEquals(main.getString(R.string.no_door_device_found), ShadowToast.getTextOfLatestToast());
        assertTrue(BLEUtils.blCanShake);
    }
}
