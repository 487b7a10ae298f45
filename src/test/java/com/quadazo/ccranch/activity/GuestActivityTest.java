/*
 * Tests the guest sign-in screen under Robolectric against a stub backend. Each test types a
 * passcode into GuestActivity, taps sign-in and checks one of two results. Either MainActivity is
 * started and the guest experience is stored in UserPreferences and Constants.user, or a dialog
 * refuses the passcode. enter starts a new server on each call, so a test that calls it twice must
 * stop the first server in between. The @After method stops the last one.
 */
package com.quadazo.ccranch.activity;

import static com.quadazo.ccranch.Backend.dialogText;
import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GuestActivityTest {

    private BackendServer server;
    private GuestActivity guest;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts a fresh stub server with unchanged sample data and builds a new GuestActivity. It
     * then submits the passcode and waits until either an activity has been started or a dialog
     * shows text. It returns the started intent, which is null when the passcode was refused.
     */
    private Intent enter(String passcode) throws IOException {
        server = Backend.start(data -> { });
        guest = Robolectric.buildActivity(GuestActivity.class).setup().get();
        ((EditText) guest.findViewById(R.id.activity_guest_edt_passphrase)).setText(passcode);
        guest.findViewById(R.id.activity_guest_btn_signin).performClick();
        waitFor(() -> shadowOf(guest).peekNextStartedActivity() != null || !dialogText().isEmpty());
        return shadowOf(guest).getNextStartedActivity();
    }

    @Test
    public void rightPasscodeStoresTheExperienceAndOpensMain() throws IOException {
        // The spaces around the passcode are part of the test, which expects them to be ignored.
        Intent next = enter(" harvest24 ");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(User.GUEST, Constants.user);
        assertEquals("Harvest Weekend", UserPreferences.getInstance().getGuestName());
        assertTrue(UserPreferences.getInstance().isGuest());
    }

    @Test
    public void wrongOrEmptyPasscodeIsRefused() throws IOException {
        assertNull(enter("NOPE"));
        assertTrue(dialogText().contains("Invalid guest passcode"));
        // A refused passcode must leave the stored token as an empty string.
        assertEquals("", UserPreferences.getInstance().getUserToken());
        // enter starts a new server and overwrites the field, so the first server is stopped here.
        server.stop();

        assertNull(enter("  "));
        // A blank passcode gets a different message from a wrong one.
        assertTrue(dialogText().contains("Enter Guest Code"));
    }
}
