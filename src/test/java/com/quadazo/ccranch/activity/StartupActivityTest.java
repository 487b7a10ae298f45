/*
 * Tests the startup screen's two buttons and its biometric sign-in. The email button opens the
 * login screen. The button with the facebook id logs in as guest, or opens the passcode screen
 * when guest access is closed. promptForFingerprint stores an email login with biometrics on and
 * not logged in, lets the shadowed sensor authenticate, builds the activity and waits for the
 * prompt. Tests then make ShadowBiometricPrompt succeed, fail or report errors, and check the next
 * screen, the user type and the stored preferences. next waits for the next started activity and
 * consumes it.
 */
package com.quadazo.ccranch.activity;

import static com.quadazo.ccranch.Backend.dialogText;
import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * A second resident, used as the other session held by the API client in the password-change
     * test.
     */
    private static final String BEN = "resident2@ccranch.test";

    private BackendServer server;
    private StartupActivity startup;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Consuming the intent means consecutive calls each return a newly started activity rather
     * than the same one again.
     */
    private Intent next() {
        waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null);
        return shadowOf(startup).getNextStartedActivity();
    }

    @Test
    public void emailOpensLoginAndTheOtherButtonLogsInAsGuest() throws IOException {
        server = Backend.start(data -> { });
        startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

        startup.findViewById(R.id.activity_login_txt_email).performClick();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

        // Despite its id, this button performs the guest login, so main opens with a GUEST user
        // and the guest flag set.
        startup.findViewById(R.id.activity_login_txt_facebook).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(User.GUEST, Constants.user);
        assertTrue(UserPreferences.getInstance().isGuest());
    }

    @Test
    public void closedGuestAccessLeadsToThePasscodeScreen() throws IOException {
        // With guest_access off in the seed, the same button opens GuestActivity and no token is
        // stored.
        server = Backend.start(data -> data.getAsJsonObject("community").addProperty("guest_access", false));
        startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

        startup.findViewById(R.id.activity_login_txt_facebook).performClick();
        assertEquals(GuestActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("", UserPreferences.getInstance().getUserToken());
    }

    /** A stored email sign-in with biometrics on, not logged in: the start asks for the sensor. */
    private void startWithBiometrics() throws IOException {
        // Every test that uses this starts its own server first, and teardown stops the last one
        // assigned.
        server = Backend.start(data -> { });
        promptForFingerprint();
    }

    private void promptForFingerprint() {
        UserPreferences prefs = UserPreferences.getInstance();
        // The stored credentials are those of LoginActivityTest's account, so a successful
        // biometric check signs in as that user.
        prefs.setEmail(LoginActivityTest.EMAIL);
        prefs.setPwd(LoginActivityTest.PASSWORD);
        prefs.setBiomatric(true);
        prefs.setLogin(false);
        BiometricManager sensor = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(sensor)).setCanAuthenticate(true);
        // Before this build, the shadowed BiometricManager is made to report that it can
        // authenticate, so the activity can raise the prompt that the next line waits for.
        startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
    }

    @Test
    public void recognisedBiometricSignsInWithTheStoredLogin() throws IOException {
        startWithBiometrics();
        // A recognised biometric signs in with the stored email and password. The user becomes
        // NORMAL, the login flag flips from false to true and a token is stored.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();

        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(User.NORMAL, Constants.user);
        assertTrue(UserPreferences.getInstance().isLogin());
        assertFalse(UserPreferences.getInstance().getUserToken().isEmpty());
    }

    /**
     * A fingerprint sign-in that must change the password, while the API client still carries
     * another user's session: the change is the stored user's, and so is the feed after it.
     */
    @Test
    public void biometricSignInThatMustChangeThePasswordChangesThatUsersOwn() throws IOException {
        // The seed edit comes from LoginActivityTest::mustChangePassword, so the biometric login
        // is answered with the reset-password screen.
        server = Backend.start(LoginActivityTest::mustChangePassword);
        // Signing in as BEN first leaves the API client with BEN's session. promptForFingerprint
        // then stores the other account's email and password.
        Backend.signIn(BEN, LoginActivityTest.PASSWORD);
        UserPreferences.getInstance().setFirstTime(false);
        promptForFingerprint();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Intent next = next();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());

        // The reset screen is built from the started intent so it receives whatever extras the
        // startup screen attached.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
        ((EditText) reset.findViewById(R.id.activity_reset_password_edt_password)).setText("meadow77");
        ((EditText) reset.findViewById(R.id.activity_reset_password_edt_confirm_password)).setText("meadow77");
        reset.findViewById(R.id.activity_reset_password_btn).performClick();
        waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(reset).getNextStartedActivity()).setup().get();
        // The feed text shows the main screen has loaded its data after the reset.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Reserve the Pool"));

        assertEquals("Rita Alvarez", MainActivity.tvName.getText().toString());
        // The current-user request on the shared client returns the stored account, not BEN. That
        // shows the client's session moved to the user who changed the password.
        assertEquals(LoginActivityTest.EMAIL, ApiClient.getClient().create(ApiInterface.class).getCurrentUserDetail().execute().body().users.email);
        assertEquals(LoginActivityTest.EMAIL, Backend.signIn(LoginActivityTest.EMAIL, "meadow77").email);
        // BEN's original password still works, so the change touched only the stored user.
        assertEquals(BEN, Backend.signIn(BEN, LoginActivityTest.PASSWORD).email);
    }

    @Test
    public void biometricLockoutsAndMisreadsAreReported() throws IOException {
        startWithBiometrics();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(startup.getString(R.string.please_reenter_biomatric), ShadowToast.getTextOfLatestToast());

        // The wait compares text because a toast already exists from the misread above.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        waitFor(() -> startup.getString(R.string.please_try_30_second).equals(ShadowToast.getTextOfLatestToast()));
        // The second scenario starts its own server through startWithBiometrics, so this one is
        // stopped before the field is reassigned.
        server.stop();

        startWithBiometrics();
        // A permanent lockout raises a dialog instead of a toast. Its positive button turns the
        // stored biometric flag off.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT, "locked");
        waitFor(() -> dialogText().contains(startup.getString(R.string.biometric_lock_due_to_many_attemp)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !UserPreferences.getInstance().isBiomatric());
    }

    @Test
    public void noEnrolledBiometricClearsTheSessionAndRestartsSignIn() throws IOException {
        startWithBiometrics();
        // With no enrolled biometric, a dialog appears. Its OK button clears the stored email and
        // biometric flag and starts StartupActivity again.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "none");
        waitFor(() -> dialogText().contains(startup.getString(R.string.please_set_your_biomatric)));
        Button ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        ok.performClick();

        Intent restart = next();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("", UserPreferences.getInstance().getEmail());
        assertFalse(UserPreferences.getInstance().isBiomatric());
    }
}
