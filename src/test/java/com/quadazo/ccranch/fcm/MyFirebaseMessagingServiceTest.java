/*
 * Tests the push-message service by building it with Robolectric and calling onMessageReceived or
 * onNewToken directly. deliver builds a RemoteMessage with a fixed body plus the given key and
 * value pairs. posted compares the notification manager's list before and after to find the one
 * new notification on my_channel_01. push returns the intent saved in that notification's content
 * PendingIntent. tap sends it and builds MainActivity from the started intent. Tests cover the
 * screen and extras a tap carries with and without a stored token, fob-id pushes that post
 * nothing, and storing and sending a new device token.
 */
package com.quadazo.ccranch.fcm;

import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.activity.SplashActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.fragment.EventDetailFragment;
import com.quadazo.ccranch.fragment.PADetailsFragment;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void deliver(String... pairs) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("body", "The pool opens at noon");
        // Pairs are read two at a time, key first and value second, added after the body.
        for (int i = 0; i < pairs.length; i += 2) {
            message.addData(pairs[i], pairs[i + 1]);
        }
        // Each delivery uses a newly set-up service instance.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    /** Delivers a push with the given data pairs and returns the notification it posts. */
    private Notification posted(String... pairs) {
        // Notifications already posted earlier in the test are removed from the later list, so
        // exactly one must be new.
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        deliver(pairs);
        List<Notification> after = shadowOf(notifications).getAllNotifications();
        after.removeAll(before);
        assertEquals(1, after.size());
        Notification posted = after.get(0);
        assertEquals("my_channel_01", posted.getChannelId());
        return posted;
    }

    /** Delivers a push with the given data pairs and returns what a tap on it opens. */
    private Intent push(String... pairs) {
        return shadowOf(posted(pairs).contentIntent).getSavedIntent();
    }

    /** Taps the notification and opens the screen it starts. */
    private static MainActivity tap(Notification notification) throws PendingIntent.CanceledException {
        notification.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    /** Two pushes, shown together: each tap opens its own target over the feed. */
    @Test
    public void eachNotificationOpensItsOwnTarget() throws Exception {
        BackendServer server = Backend.start(data -> { });
        try {
            Backend.signIn("resident@ccranch.test", "ranch123");
            UserPreferences.getInstance().setFirstTime(false);
            Constants.user = User.NORMAL;
            // Both pushes are posted before either is tapped, so they are shown together.
            Notification event = posted("arn", "event:206");
            // The clock moves one second between the two posts, so they are posted at different
            // times.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Notification place = posted("arn", "101", "item_type", "place");

            // Each tap builds its own MainActivity from the started intent. The event push opens
            // the event detail and the place push opens PADetailsFragment.
            Fragment opened = tap(event).getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
            assertTrue(opened instanceof EventDetailFragment);
            opened = tap(place).getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
            assertTrue(opened instanceof PADetailsFragment);
        } finally {
            server.stop();
        }
    }

    /** A fob-ID push stores the first fob ID for the door list and posts nothing; an empty list keeps the last. */
    @Test
    public void fobIdPushStoresTheFobIdWithoutANotification() {
        // The fob list arrives as a JSON array string, and the first ID, A1B2C3, is stored.
        deliver("category", "ROLE_FOB_IDS_UPDATED", "fob_ids", "[\"A1B2C3\", \"D4E5F6\"]");
        assertEquals("A1B2C3", UserPreferences.getInstance().getFobID());
        // An empty array leaves the stored ID at A1B2C3, and neither push posts a notification.
        deliver("category", "ROLE_FOB_IDS_UPDATED", "fob_ids", "[]");
        assertEquals("A1B2C3", UserPreferences.getInstance().getFobID());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void pushOpensWhatItNamesForTheSession() {
        // With no token stored, a tap opens the splash screen without the category extra. Posting
        // has also created the channel.
        Intent tap = push("category", "events");
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertNull(tap.getStringExtra("category"));
        assertNotNull(notifications.getNotificationChannel("my_channel_01"));

        // Once a token is stored, the same push opens MainActivity and carries the category
        // through.
        UserPreferences.getInstance().setUserToken("member-token");
        tap = push("category", "events");
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("events", tap.getStringExtra("category"));

        // The item_type key arrives as the itemType extra, with its value's case kept as sent.
        tap = push("arn", "place:101", "item_type", "Place");
        assertEquals("place:101", tap.getStringExtra("arn"));
        assertEquals("Place", tap.getStringExtra("itemType"));

        // A url push opens a view intent for that address instead of an app screen.
        tap = push("url", "https://example.org/news");
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.org/news", tap.getDataString());
    }

    @Test
    public void newTokenIsStoredAndSentWhenLoggedIn() throws IOException {
        BackendServer server = Backend.start(data -> { });
        try {
            MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
            // Before login, the token is only stored and no update service is started.
            service.onNewToken("token-before-login");
            assertEquals("token-before-login", UserPreferences.getInstance().getDeviceToken());
            assertNull(shadowOf(app).getNextStartedService());
            // An expired session: the server refuses the update, so the token is not marked sent.
            UserPreferences.getInstance().setUserToken("expired-token");
            // Rebuilding the client after the token change makes the update below go out with the
            // expired token.
            ApiClient.setClient();
            // onHandleIntent runs the update synchronously on this thread, so the flag can be
            // checked at once.
            Robolectric.buildService(UpdateDeviceTokenService.class).create().get().onHandleIntent(new Intent());
            assertFalse(UserPreferences.getInstance().isDeviceTokenUpdated());

            Backend.signIn("resident@ccranch.test", "ranch123");
            // Now signed in, a new token starts UpdateDeviceTokenService instead of only being
            // stored.
            service.onNewToken("token-after-login");
            Intent update = shadowOf(app).getNextStartedService();
            assertEquals(UpdateDeviceTokenService.class.getName(), update.getComponent().getClassName());
            // The captured intent is run through startCommand, and the wait ends when the service
            // marks the token sent.
            Robolectric.buildService(UpdateDeviceTokenService.class, update).create().startCommand(0, 1);
            waitFor(() -> UserPreferences.getInstance().isDeviceTokenUpdated());
            // The server's record for the signed-in user holds the newly sent token.
            assertEquals("token-after-login", ApiClient.getClient().create(ApiInterface.class)
                    .getCurrentUserDetail().execute().body().users.deviceToken);
        } finally {
            server.stop();
        }
    }
}
