/*
 * Tests the forced password change that follows a sign-in flagged must-change. The test reaches it
 * through the launcher path: splash, a guest MainActivity, then the login bar. Invalid pairs are
 * tried first, and each refusal dialog is dismissed before the next attempt. A valid change then
 * leads to the resident's own feed. Afterwards the test checks the server session, the stored
 * preferences, and a fresh LoginActivity that must refuse the old password and accept the new one.
 * change needs the reset field set first, and the single server is stopped by the @After method.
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

import android.content.Intent;
import android.widget.EditText;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.dialog.LoginDialog;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    /**
     * Email of a sample user who, as this test expects, must change the password on sign-in.
     */
    static final String NORA = "newpass@ccranch.test";

    private BackendServer server;
    private ResetPasswordActivity reset;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Fills both password fields of the current ResetPasswordActivity and submits. It waits for
     * either a started activity or dialog text, and returns null when the change was refused. The
     * previous refusal dialog must be dismissed first, or its text ends the wait at once.
     */
    private Intent change(String password, String confirm) {
        ((EditText) reset.findViewById(R.id.activity_reset_password_edt_password)).setText(password);
        ((EditText) reset.findViewById(R.id.activity_reset_password_edt_confirm_password)).setText(confirm);
        reset.findViewById(R.id.activity_reset_password_btn).performClick();
        waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null || !dialogText().isEmpty());
        return shadowOf(reset).getNextStartedActivity();
    }

    /**
     * The launcher's way in: a guest session first, then the login bar signs in Nora, who must
     * change her password; the change runs on her session and she lands on her own feed.
     */
    @Test
    public void mustChangeSignInAfterAGuestSessionChangesThatUsersPassword() throws IOException {
        server = Backend.start(data -> { });
        UserPreferences prefs = UserPreferences.getInstance();
        prefs.setFirstTime(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity guest = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        MainActivity.lay_login.performClick();
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        login.activity_login_et_sign_email.setText(NORA);
        login.activity_login_et_sign_pwd.setText("welcome1");
        login.activity_login_btn_signin.performClick();
        waitFor(() -> shadowOf(guest).peekNextStartedActivity() != null);
        // Signing in from the guest's bar starts ResetPasswordActivity and finishes the guest
        // MainActivity.
        reset = Robolectric.buildActivity(ResetPasswordActivity.class, shadowOf(guest).getNextStartedActivity()).setup().get();
        assertTrue(prefs.isResetPassword());
        assertTrue(guest.isFinishing());

        // A three-letter password is refused with the require_pass message.
        assertNull(change("abc", "abc"));
        assertTrue(dialogText().contains(reset.getString(R.string.require_pass)));
        // Dismissed so that the next change waits for its own dialog instead of this one.
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(change("meadow77", "meadow78"));
        assertTrue(dialogText().contains(reset.getString(R.string.confirm_pass_not_match)));
        ShadowDialog.getLatestDialog().dismiss();
        // The two fields differ only in letter case, and the test expects them to count as not
        // matching.
        assertNull(change("meadow77", "Meadow77"));
        assertTrue(dialogText().contains(reset.getString(R.string.confirm_pass_not_match)));
        ShadowDialog.getLatestDialog().dismiss();
        // A matching pair starts MainActivity, which is built straight from the returned intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, change("meadow77", "meadow77")).setup().get();
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Reserve the Pool"));

        assertEquals("Nora Patel", MainActivity.tvName.getText().toString());
        // The server's current session must belong to Nora, not to the earlier guest session.
        assertEquals(NORA, ApiClient.getClient().create(ApiInterface.class).getCurrentUserDetail().execute().body().users.email);
        assertFalse(prefs.isResetPassword());
        // The reset flag is cleared and the stored password becomes the new one.
        assertEquals("meadow77", prefs.getPwd());
        // The next sign-in: the old password is refused, the new one accepted.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) next.findViewById(R.id.activity_login_et_sign_email)).setText(NORA);
        ((EditText) next.findViewById(R.id.activity_login_et_sign_pwd)).setText("welcome1");
        next.findViewById(R.id.activity_login_btn_signin).performClick();
        waitFor(() -> dialogText().contains("Invalid email or password."));
        // Dismissed before retrying with the new password.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) next.findViewById(R.id.activity_login_et_sign_pwd)).setText("meadow77");
        next.findViewById(R.id.activity_login_btn_signin).performClick();
        waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }
}
