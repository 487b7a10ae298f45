package com.quadazo.ccranch.rest;

import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quadazo.ccranch.Backend;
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

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ApiCallbackTest {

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
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.setupService(TrackerService.class);

        prefs.setUserToken("expired-token");
        ApiClient.setClient();
        final boolean[] succeeded = {false};
        ApiClient.getClient().create(ApiInterface.class).getCurrentUserDetail().enqueue(new ApiCallback<UserResponse>(main) {
            @Override
            public void onSuccess(UserResponse response) {
                succeeded[0] = true;
            }
        });
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertFalse(succeeded[0]);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", prefs.getUserToken());
    }
}
