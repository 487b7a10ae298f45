/*
 * Tests ApiCallback under Robolectric against a BackendServer that Backend.start runs, using
 * ApiClient and ApiInterface to make the calls. The first test signs in and opens MainActivity so
 * TrackerService runs. It then makes a real call with a replaced token and expects the callback to
 * stop tracking, clear the token and restart at StartupActivity instead of reporting success. The
 * second test hands hand-built responses straight to onResponse, so only the callback's reading of
 * status codes and error bodies is tested.
 */
package com.quadazo.ccranch.rest;

import static com.quadazo.ccranch.Backend.dialogText;
import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.activity.StartupActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.UserResponse;
import com.quadazo.ccranch.service.TrackerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ApiCallbackTest {

    /**
     * Each test assigns this before anything else, because stopServer stops it after every test.
     */
    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void expiredSessionStopsTrackingAndReturnsToSignIn() throws IOException {
        server = Backend.start(data -> { });
        Backend.signIn("resident@ccranch.test", "ranch123");
        UserPreferences prefs = UserPreferences.getInstance();
        prefs.setFirstTime(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // Setting up MainActivity is expected to start TrackerService; getNextStartedService takes
        // that start off the shadow's queue, and the next line then creates the service.
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.setupService(TrackerService.class);

        prefs.setUserToken("expired-token");
        // The token is replaced before setClient, so the client that the call below uses is set up
        // after the change.
        ApiClient.setClient();
        // A one-element array lets the anonymous callback set the flag, since a captured local
        // must be effectively final.
        final boolean[] succeeded = {false};
        ApiClient.getClient().create(ApiInterface.class).getCurrentUserDetail().enqueue(new ApiCallback<UserResponse>(main) {
            @Override
            public void onSuccess(UserResponse response) {
                succeeded[0] = true;
            }
        });
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertFalse(succeeded[0]);
        // Exactly one service connection is expected to have been unbound by the failed call.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), signIn.getComponent().getClassName());
        // Only the CLEAR_TASK bit is masked out, because the intent may carry other flags as well.
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", prefs.getUserToken());
    }

    /** 201 Created and 204 No Content are successes; an error status with an empty body still fails, with a message. */
    @Test
    public void everySuccessCodeSucceedsAndAnEmptyErrorBodyFails() throws IOException {
        server = Backend.start(data -> { });
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> outcomes = new ArrayList<>();
        ApiCallback<Void> callback = new ApiCallback<Void>(screen) {
            @Override
            public void onSuccess(Void response) {
                outcomes.add("success");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // super runs first so ApiCallback's own failure handling, including the dialog
                // checked at the end, still happens before the message is recorded.
                super.onFailure(call, t);
                outcomes.add(t.getMessage());
            }
        };
        // This call is never executed; it only fills the call argument, because onResponse is
        // driven directly with built responses below.
        Call<Void> call = ApiClient.getClient().create(ApiInterface.class).logout();
        callback.onResponse(call, Response.success(201, null));
        callback.onResponse(call, Response.success(204, null));
        // An empty body with no media type, so any error text must come from the callback's own
        // fallback message.
        callback.onResponse(call, Response.error(500, ResponseBody.create(null, "")));

        String unexpected = "Unexpected response from server. Please try again later";
        // The list keeps call order, so this checks 201, 204 and 500 in turn.
        assertEquals(Arrays.asList("success", "success", unexpected), outcomes);
        assertTrue(dialogText().contains(unexpected));
    }
}
