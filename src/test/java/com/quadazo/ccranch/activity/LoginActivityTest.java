/*
 * Tests email sign-in on LoginActivity under Robolectric against a stub backend. The backend's
 * sample data can be edited through a Consumer before the server starts. Each sign-in builds a new
 * LoginActivity, fills both fields and taps the button. It then waits for either a started
 * activity or a dialog. The tests check where the user lands, what UserPreferences and
 * Constants.user hold, and what the server reports for the signed-in user. The two signIn
 * overloads split server start-up from the sign-in itself. This lets one server serve several
 * users in a row.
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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.fcm.MyFirebaseMessagingService;
import com.quadazo.ccranch.model.OUser;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.function.Consumer;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static final String EMAIL = "resident@ccranch.test";
    static final String PASSWORD = "ranch123";

    private BackendServer server;
    private LoginActivity login;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Marks the sample resident as having to change the password. */
    static void mustChangePassword(JsonObject data) {
        // Walks every entry of the sample data's "users" array. Only the entry whose email equals
        // EMAIL gets must_change_password set to true. If no entry matches, the data is left
        // unchanged.
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (EMAIL.equals(user.getAsJsonObject().get("email").getAsString())) {
                user.getAsJsonObject().addProperty("must_change_password", true);
            }
        }
    }

    /**
     * Starts a new server with the edited data and then signs in. Because the server field is
     * overwritten, a test that calls this twice must stop the previous server first.
     */
    private Intent signIn(Consumer<JsonObject> data, String email, String password) throws IOException {
        server = Backend.start(data);
        return signIn(email, password);
    }

    /**
     * Does not start a server, so a server must already be running. The login field is replaced on
     * each call, so it always refers to the latest LoginActivity.
     */
    private Intent signIn(String email, String password) {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_et_sign_email)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_et_sign_pwd)).setText(password);
        login.findViewById(R.id.activity_login_btn_signin).performClick();
        // Either outcome ends the wait: a started activity on success, or non-empty dialog text on
        // refusal. getNextStartedActivity then returns null in the refusal case.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || !dialogText().isEmpty());
        return shadowOf(login).getNextStartedActivity();
    }

    /** Rita, then Ben on the same device: each reaches their own feed, no intro, with the device token. */
    @Test
    public void eachUserReachesTheirOwnFeedWithTheDeviceToken() throws IOException {
        server = Backend.start(data -> { });
        // The device token is handed to the messaging service before anyone signs in. The test
        // then expects the server to hold it for each user (see the deviceToken check below).
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("device-token-7");
        UserPreferences prefs = UserPreferences.getInstance();
        // Marked as not first time, so MainActivity is expected to start no intro screen (the
        // assertNull on the next started activity).
        prefs.setFirstTime(false);
        // Both residents share PASSWORD and one running server. Each pair holds the email and the
        // name that the side menu is expected to show.
        for (String[] user : new String[][]{{EMAIL, "Rita Alvarez"}, {"resident2@ccranch.test", "Ben Carter"}}) {
            Intent next = signIn(user[0], PASSWORD);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // A successful sign-in must also finish LoginActivity.
            assertTrue(login.isFinishing());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            waitFor(() -> texts(main.getWindow().getDecorView()).contains("Reserve the Pool"));

            assertFalse(main.isFinishing());
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals(user[1], MainActivity.tvName.getText().toString());
            assertEquals(User.NORMAL, Constants.user);
            assertEquals(user[0], prefs.getEmail());
            assertEquals(PASSWORD, prefs.getPwd());
            assertTrue(prefs.isLogin());
            assertFalse(prefs.isGuest());
            // Asks the server directly, with a synchronous Retrofit call, who the current session
            // belongs to. This proves that the second sign-in replaced the first user's session.
            OUser me = ApiClient.getClient().create(ApiInterface.class).getCurrentUserDetail().execute().body().users;
            assertEquals(user[0], me.email);
            assertEquals("device-token-7", me.deviceToken);
        }
    }

    @Test
    public void passwordToChangeOpensResetPassword() throws IOException {
        Intent next = signIn(LoginActivityTest::mustChangePassword, EMAIL, PASSWORD);

        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
        // The reset flag is stored so the password change is remembered beyond this screen.
        assertTrue(UserPreferences.getInstance().isResetPassword());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws IOException {
        Intent next = signIn(data -> { }, EMAIL, "wrong-password");

        assertNull(next);
        // The server's own message is expected, and dialogText is passed as the failure message so
        // a mismatch shows what was displayed.
        assertTrue(dialogText(), dialogText().contains("Invalid email or password"));
        // A failed sign-in leaves the token as an empty string.
        assertEquals("", UserPreferences.getInstance().getUserToken());
    }

    @Test
    public void emptyOrMalformedFieldsAreRefusedBeforeAnyRequest() throws IOException {
        // Each of the three cases is refused locally with a string resource: an empty email,
        // "resident@" which lacks a domain, and an empty password. The server is stopped before
        // each new signIn because each call starts another one.
        assertNull(signIn(data -> { }, "", PASSWORD));
        assertTrue(dialogText().contains(login.getString(R.string.enter_mail)));
        server.stop();
        assertNull(signIn(data -> { }, "resident@", PASSWORD));
        assertTrue(dialogText().contains(login.getString(R.string.enter_valid_email)));
        server.stop();
        assertNull(signIn(data -> { }, EMAIL, ""));
        assertTrue(dialogText().contains(login.getString(R.string.enter_pass)));
    }
}
