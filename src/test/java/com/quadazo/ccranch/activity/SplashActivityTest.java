/*
 * Tests the splash screen's start-up decision. launch starts the stub backend with edited seed
 * data and lets the test preset stored preferences before building the activity. It then waits
 * until the splash has started an activity, shown a toast or shown an AlertDialog, and returns the
 * started intent or null. The tests check which screen follows, the user type in Constants.user
 * and what the preferences hold. Cases cover nothing stored, a kept session, a pending password
 * reset, a refused or unreachable guest login, and a newer server version.
 */
package com.quadazo.ccranch.activity;

import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.Consumer;

import com.google.gson.JsonObject;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private BackendServer server;
    private SplashActivity splash;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The preferences are edited after the server is running but before the activity exists, so
     * the splash sees them on its first run. The stored lambda can also act on the new server, as
     * the offline case does.
     */
    private Intent launch(Consumer<JsonObject> data, Consumer<UserPreferences> stored) throws IOException {
        server = Backend.start(data);
        stored.accept(UserPreferences.getInstance());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        splash = controller.get();
        // The three conditions match the three endings the tests expect. getNextStartedActivity
        // then consumes the intent, and it returns null when the splash ended with a toast or
        // dialog instead.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
                || ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void nothingStoredLogsInAsGuestAndOpensMain() throws IOException {
        Intent next = launch(data -> { }, prefs -> { });

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(User.GUEST, Constants.user);
        UserPreferences prefs = UserPreferences.getInstance();
        // With nothing stored, the guest login writes a 32-character token, sets the guest flag,
        // and fills in the time zone, six calendar weeks and an empty guest name.
        assertEquals(32, prefs.getUserToken().length());
        assertTrue(prefs.isGuest());
        assertEquals("America/Denver", prefs.getTimeZone());
        assertEquals(6, prefs.getVisible_place_calendar_weeks());
        assertEquals("", prefs.getGuestName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedSessionOpensMainWithoutLogin() throws IOException {
        // With only a token stored, main opens as a guest and the token is kept rather than
        // replaced by a new guest login.
        Intent next = launch(data -> { }, prefs -> prefs.setUserToken("kept-token"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(User.GUEST, Constants.user);
        assertEquals("kept-token", UserPreferences.getInstance().getUserToken());

        // The first server is stopped here because launch reassigns the field, and teardown only
        // stops the last one.
        server.stop();
        // Preferences carry over from the first launch, so this run has both the kept token and
        // user id 7. With both stored, the user becomes NORMAL and the token is still unchanged.
        next = launch(data -> { }, prefs -> prefs.setUserId(7));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(User.NORMAL, Constants.user);
        assertEquals("kept-token", UserPreferences.getInstance().getUserToken());
    }

    @Test
    public void pendingPasswordResetForcesGuestLogin() throws IOException {
        Intent next = launch(data -> { }, prefs -> {
            prefs.setUserId(7);
            prefs.setUserToken("member-token");
            prefs.setResetPassword(true);
        });

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(User.GUEST, Constants.user);
        // The pending reset flag outweighs the stored id and token: the splash logs in as guest
        // and the member token is replaced.
        assertNotEquals("member-token", UserPreferences.getInstance().getUserToken());
    }

    @Test
    public void failedGuestLoginShowsToastAndStays() throws IOException {
        // Turning off guest_access in the community seed makes the guest login fail. No activity
        // starts and no token is stored.
        Intent next = launch(data -> data.getAsJsonObject("community").addProperty("guest_access", false), prefs -> { });

        assertNull(next);
        assertEquals("Something went wrong ,please try again!", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        assertEquals("", UserPreferences.getInstance().getUserToken());

        // The device is offline: the guest login cannot reach the server.
        server.stop();
        // Clearing the previous toast keeps launch's wait from ending at once on the earlier
        // failure message.
        ShadowToast.reset();
        // The lambda runs after launch has assigned the new server, so it stops that server before
        // the activity is built and the guest login cannot connect. The same toast is expected as
        // for a refused login.
        next = launch(data -> { }, prefs -> server.stop());
        assertNull(next);
        assertEquals("Something went wrong ,please try again!", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void newerServerVersionBlocksTheAppBehindUpdateDialog() throws IOException {
        // A server version of 10.0 ranks as newer than the app, so the splash shows a dialog
        // instead of logging in.
        Intent next = launch(data -> data.addProperty("version", "10.0"), prefs -> { });

        assertNull(next);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, and no guest token has been written behind it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("", UserPreferences.getInstance().getUserToken());

        // The positive button leaves the dialog and starts an intent with the market URI for the
        // app's package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals("market://details?id=com.quadazo.ccranch", store.getDataString());
    }
}
