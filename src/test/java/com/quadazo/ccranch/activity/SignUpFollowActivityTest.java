/*
 * Drives the follow-up sign-up screen under Robolectric against a stub backend. Each test starts
 * the server and builds the activity, then submits the five fields through fill. It checks either
 * that the screen closed and the new account can sign in, or which validation toast the click
 * produced. The shared teardown stops whichever server the test assigned.
 */
package com.quadazo.ccranch.activity;

import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpFollowActivityTest {

    /**
     * Assigned at the start of each test and stopped by stopServer after it.
     */
    private BackendServer server;
    private SignUpFollowActivity signUp;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * One call is one complete submission. All five fields are overwritten in order and then the
     * button is pressed, so later calls replace every value rather than editing a single field.
     */
    private void fill(String first, String last, String email, String password, String confirm) {
        ((EditText) signUp.findViewById(R.id.activity_signup_follow_et_fname)).setText(first);
        ((EditText) signUp.findViewById(R.id.activity_signup_follow_et_lname)).setText(last);
        ((EditText) signUp.findViewById(R.id.activity_signup_follow_et_sign_email)).setText(email);
        ((EditText) signUp.findViewById(R.id.activity_signup_follow_et_sign_pwd)).setText(password);
        ((EditText) signUp.findViewById(R.id.activity_signup_follow_et_sign_cnfrm_pwd)).setText(confirm);
        signUp.findViewById(R.id.activity_signup_follow_btn_signup).performClick();
    }

    @Test
    public void signUpCreatesALoginAndCloses() throws IOException {
        // Backend.start takes a consumer that may edit the stub's seed data; the empty lambda
        // leaves it as it is.
        server = Backend.start(data -> { });
        // Only this test passes the retail_Id extra; the validation test below builds the activity
        // with no extras at all.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SignUpFollowActivity.class).putExtra("retail_Id", "401");
        signUp = Robolectric.buildActivity(SignUpFollowActivity.class, start).setup().get();

        fill("Nora", "Field", "nora@ccranch.test", "prairie9", "prairie9");
        // Either outcome ends the wait. The following assertion uses the toast text as its failure
        // message, so a refused sign-up reports why it was refused.
        waitFor(() -> signUp.isFinishing() || ShadowToast.getLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast(), signUp.isFinishing());
        // Signing in with the submitted credentials and reading the first name back shows the
        // account exists on the server with the entered data.
        assertEquals("Nora", Backend.signIn("nora@ccranch.test", "prairie9").firstName);
    }

    @Test
    public void missingOrMismatchedFieldsAreRefused() throws IOException {
        server = Backend.start(data -> { });
        signUp = Robolectric.buildActivity(SignUpFollowActivity.class).setup().get();

        // These checks read the latest toast straight after the click without waiting, so each
        // refusal here is shown by the click itself.
        fill("", "Field", "nora@ccranch.test", "prairie9", "prairie9");
        assertEquals(signUp.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        fill("Nora", "Field", "nora@", "prairie9", "prairie9");
        assertEquals(signUp.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        // The confirmation differs from the password only in the case of its first letter, and it
        // is still refused.
        fill("Nora", "Field", "nora@ccranch.test", "prairie9", "Prairie9");
        assertEquals(signUp.getString(R.string.confirm_password_alert), ShadowToast.getTextOfLatestToast());
        // A one-character difference in the confirmation gives the same alert as the case
        // difference above.
        fill("Nora", "Field", "nora@ccranch.test", "prairie9", "prairie8");
        assertEquals(signUp.getString(R.string.confirm_password_alert), ShadowToast.getTextOfLatestToast());
        // After four refused submissions the activity has not begun to finish.
        assertFalse(signUp.isFinishing());
    }
}
