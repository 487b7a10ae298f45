package com.quadazo.ccranch.activity;

import static com.quadazo.ccranch.Backend.dialogText;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    private BackendServer server;
    private ResetPasswordActivity reset;

    @After
    public void stopServer() {
        server.stop();
    }

    private Intent change(String password, String confirm) {
        ((EditText) reset.findViewById(R.id.activity_reset_password_edt_password)).setText(password);
        ((EditText) reset.findViewById(R.id.activity_reset_password_edt_confirm_password)).setText(confirm);
        reset.findViewById(R.id.activity_reset_password_btn).performClick();
        waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null || !dialogText().isEmpty());
        return shadowOf(reset).getNextStartedActivity();
    }

    @Test
    public void newPasswordIsSavedAndOpensMain() throws IOException {
        server = Backend.start(LoginActivityTest::mustChangePassword);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_et_sign_email)).setText(LoginActivityTest.EMAIL);
        ((EditText) login.findViewById(R.id.activity_login_et_sign_pwd)).setText(LoginActivityTest.PASSWORD);
        login.findViewById(R.id.activity_login_btn_signin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        reset = Robolectric.buildActivity(ResetPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        Intent next = change("meadow77", "meadow77");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(UserPreferences.getInstance().isResetPassword());
        assertEquals("meadow77", UserPreferences.getInstance().getPwd());
        assertEquals(LoginActivityTest.EMAIL, Backend.signIn(LoginActivityTest.EMAIL, "meadow77").email);
    }

    @Test
    public void shortOrMismatchedPasswordsAreRefused() throws IOException {
        server = Backend.start(data -> { });
        reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();

        assertNull(change("abc", "abc"));
        assertTrue(dialogText().contains(reset.getString(R.string.require_pass)));
        assertNull(change("meadow77", "meadow78"));
        assertTrue(dialogText().contains(reset.getString(R.string.confirm_pass_not_match)));
    }
}
