package com.quadazo.ccranch.fcm;

import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.activity.SplashActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a push with the given data pairs and returns what a tap on it opens. */
    private Intent push(String... pairs) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("body", "The pool opens at noon");
        for (int i = 0; i < pairs.length; i += 2) {
            message.addData(pairs[i], pairs[i + 1]);
        }
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
        List<Notification> after = shadowOf(notifications).getAllNotifications();
        after.removeAll(before);
        assertEquals(1, after.size());
        Notification posted = after.get(0);
        assertEquals("my_channel_01", posted.getChannelId());
        return shadowOf(posted.contentIntent).getSavedIntent();
    }

    @Test
    public void pushOpensWhatItNamesForTheSession() {
        Intent tap = push("category", "events");
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertNull(tap.getStringExtra("category"));
        assertNotNull(notifications.getNotificationChannel("my_channel_01"));

        UserPreferences.getInstance().setUserToken("member-token");
        tap = push("category", "events");
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("events", tap.getStringExtra("category"));

        tap = push("arn", "place:101", "item_type", "Place");
        assertEquals("place:101", tap.getStringExtra("arn"));
        assertEquals("Place", tap.getStringExtra("itemType"));

        tap = push("url", "https://example.org/news");
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.org/news", tap.getDataString());
    }

    @Test
    public void newTokenIsStoredAndSentWhenLoggedIn() throws IOException {
        BackendServer server = Backend.start(data -> { });
        try {
            MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
            service.onNewToken("token-before-login");
            assertEquals("token-before-login", UserPreferences.getInstance().getDeviceToken());
            assertNull(shadowOf(app).getNextStartedService());

            Backend.signIn("resident@ccranch.test", "ranch123");
            service.onNewToken("token-after-login");
            Intent update = shadowOf(app).getNextStartedService();
            assertEquals(UpdateDeviceTokenService.class.getName(), update.getComponent().getClassName());
            Robolectric.buildService(UpdateDeviceTokenService.class, update).create().startCommand(0, 1);
            waitFor(() -> UserPreferences.getInstance().isDeviceTokenUpdated());
            assertEquals("token-after-login", ApiClient.getClient().create(ApiInterface.class)
                    .getCurrentUserDetail().execute().body().users.deviceToken);
        } finally {
            server.stop();
        }
    }
}
