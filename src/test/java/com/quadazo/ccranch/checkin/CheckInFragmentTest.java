/*
 * Tests the check-in flow opened from the feed's check-in row. feedOf starts the stub backend,
 * signs in a resident, grants both location permissions, builds MainActivity and waits for the
 * feed. moveTo then pushes a GPS fix through the shadowed LocationManager. checkInScreen opens the
 * check-in fragment in the full-screen container and returns its text, while tap and confirm click
 * rows and the confirm button. The tests read places, family members, pass counts and account
 * banners, plus the toasts for refusals and success. They also check the pass count after a
 * check-in and whether the screen closes.
 */
package com.quadazo.ccranch.checkin;

import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.fragment.SettingFragmentTest;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import stubserver.BackendServer;

/** Check-in from the feed's "Check in" button, with location allowed after the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CheckInFragmentTest {

    /**
     * Assigned by feedOf; a test that calls feedOf twice stops the first server itself.
     */
    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Never reset, so within a run each fix is timestamped one whole minute after the previous
     * one.
     */
    private static int moves;

    /** A minute after its last fix (the app's tracker takes one a minute), the device is at lat/lng. */
    public static void moveTo(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Pre-incrementing puts the first fix at 1 minute of elapsed realtime, the second at 2,
        // and so on.
        fix.setElapsedRealtimeNanos(Duration.ofMinutes(++moves).toNanos());
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Accuracy is in metres, so the fix reports a 10 m radius.
        fix.setAccuracy(10);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        // Running the main looper delivers the simulated fix to listeners before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's feed, once the user has allowed location (the app was started without it). */
    private MainActivity feedOf(String email) throws IOException {
        server = Backend.start(data -> { });
        Backend.signIn(email, "ranch123");
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before MainActivity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Reserve the Pool"));
        return main;
    }

    private static Fragment screen(MainActivity main) {
        // The check-in screen lives in this container; a null result means it has closed.
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
    }

    private static void tap(MainActivity main, int list, int row, int view) {
        RecyclerView rows = screen(main).getView().findViewById(list);
        // Row positions index the list's adapter, so 0 is the first place, member or pass shown.
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(view).performClick();
        // The always-true condition gives the click one pass through waitFor before the caller
        // reads the result.
        waitFor(() -> true);
    }

    private static void confirm(MainActivity main) {
        screen(main).getView().findViewById(R.id.btConfirmCheckin).performClick();
        waitFor(() -> true);
    }

    private static String checkInScreen(MainActivity main) {
        // Opening the screen needs a location fix. Without one, a no-location dialog is shown
        // instead, as the last test checks.
        main.findViewById(R.id.llCheckin).performClick();
        waitFor(() -> screen(main) instanceof CheckInFragment);
        return texts(screen(main).getView());
    }

    @Test
    public void ritaChecksInAtThePoolWithLeoOnHerPoolPass() throws IOException {
        MainActivity main = feedOf("resident@ccranch.test");
        moveTo(39.6405, -104.9592);
        String shown = checkInScreen(main);
        // Blank lines between sections are collapsed so the places, the family heading and Leo
        // must appear in this exact order.
        assertTrue(shown, shown.replace("\n\n", "\n").contains("Ranch House Pool\nRanch Coffee Co.\nFitness Center\nCedar Creek Park\nFamily Members\nLeo Alvarez\n"));
        assertTrue(shown, shown.contains("Pool Pass (3/17)\n"));
        // Rita's active account gets the green banner with her mobile ID.
        SettingFragmentTest.assertBanner(screen(main).getView(), R.drawable.bg_corner_radius_one_side_green, "MID-10001");

        // This picks the first place, then Leo, then the pool pass, before confirming.
        tap(main, R.id.rvPlaces, 0, R.id.rbOption);
        tap(main, R.id.rvFamily, 0, R.id.cbOption);
        tap(main, R.id.rvPass, 0, R.id.rbOption);
        confirm(main);
        waitFor(() -> main.getString(R.string.check_in_thank_you).equals(ShadowToast.getTextOfLatestToast()));
        // The screen closes on its own within three seconds of the thank-you toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, screen(main));

        // Two check-ins (Rita's and Leo's) counted on the pass.
        assertTrue(checkInScreen(main).contains("Pool Pass (5/15)\n"));
    }

    /**
     * A place and pass ticked on a visit left without checking in are not chosen on the next; a
     * check-in left at once, and the screen opened again, stays open.
     */
    @Test
    public void aNewVisitStartsWithNothingChosenAndOutlivesTheLastCheckIn() throws IOException {
        // Rita's pass starts at 3/17 here, so the unchanged count at the end shows that a check-in
        // without a pass leaves it alone.
        MainActivity main = feedOf("resident@ccranch.test");
        moveTo(39.6405, -104.9592);
        checkInScreen(main);
        tap(main, R.id.rvPlaces, 0, R.id.rbOption);
        tap(main, R.id.rvPass, 0, R.id.rbOption);
        // Leaving with a place and pass ticked but no check-in should carry nothing over to the
        // next visit.
        main.onBackPressed();
        waitFor(() -> screen(main) == null);

        checkInScreen(main);
        confirm(main);
        // The refusal on the reopened screen proves the earlier place choice was not kept.
        assertEquals(main.getString(R.string.plz_select_option), ShadowToast.getTextOfLatestToast());
        tap(main, R.id.rvPlaces, 0, R.id.rbOption);
        confirm(main);
        waitFor(() -> main.getString(R.string.check_in_thank_you).equals(ShadowToast.getTextOfLatestToast()));
        // Backing out straight after the thank-you toast, and then reopening, starts a new visit
        // before the three-second close.
        main.onBackPressed();
        String shown = checkInScreen(main);
        assertTrue(shown, shown.contains("Pool Pass (3/17)\n"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The delayed close of the earlier check-in does not close the screen opened after it.
        assertTrue(screen(main) instanceof CheckInFragment);
    }

    @Test
    public void samsSuspendedAccountShowsTheRedBanner() throws IOException {
        MainActivity main = feedOf("suspended@ccranch.test");
        moveTo(39.6405, -104.9592);
        checkInScreen(main);
        SettingFragmentTest.assertBanner(screen(main).getView(), R.drawable.bg_corner_radius_one_side_dark_red,
                "Account suspended: mobile ID MID-10004 is off until you contact the office.");
    }

    @Test
    public void noFixAndNoPlaceNearAreRefusedAndBensEmptyPassCannotBeChosen() throws IOException {
        MainActivity rita = feedOf("resident@ccranch.test");
        rita.findViewById(R.id.llCheckin).performClick();
        waitFor(() -> true);
        // With permission but no fix, the check-in row shows the dialog tagged
        // NoLocationDialogFrag, and cancelling it opens no screen.
        DialogFragment noLocation = (DialogFragment) rita.getSupportFragmentManager().findFragmentByTag("NoLocationDialogFrag");
        assertTrue(noLocation.getDialog().isShowing());
        noLocation.getDialog().findViewById(R.id.btnNoLocationCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, screen(rita));

        // A fix well away from the places gives the no-places toast, and no screen opens.
        moveTo(39.70, -104.90);
        rita.findViewById(R.id.llCheckin).performClick();
        waitFor(() -> rita.getString(R.string.no_places_check_in_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, screen(rita));
        // Stopped here because feedOf starts a new server for Ben and reassigns the field.
        server.stop();

        MainActivity ben = feedOf("resident2@ccranch.test");
        moveTo(39.6405, -104.9592);
        // Ben has no family members listed, so Leo is absent from his screen.
        assertFalse(checkInScreen(ben).contains("Leo Alvarez"));
        confirm(ben);
        assertEquals(ben.getString(R.string.plz_select_option), ShadowToast.getTextOfLatestToast());
        tap(ben, R.id.rvPlaces, 0, R.id.rbOption);
        tap(ben, R.id.rvPass, 0, R.id.rbOption);
        // Ben's pass reads 20/0. Choosing it gives the no-count-remaining toast and leaves it
        // unselected, so the confirm below checks in with the place alone.
        assertEquals(ben.getString(R.string.no_checkin_count_remaining), ShadowToast.getTextOfLatestToast());
        // Without a pass, then.
        confirm(ben);
        waitFor(() -> ben.getString(R.string.check_in_thank_you).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The count is unchanged after the check-in, as no pass was used.
        assertTrue(checkInScreen(ben).contains("Pool Pass (20/0)\n"));
    }
}
