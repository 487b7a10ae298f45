/*
 * Robolectric tests that drive MainActivity against a stub backend and check the park, club and
 * retail lists and the pages that show one place. Each test calls signIn with a Consumer that
 * edits the server's JSON data (places, events, smart buttons) before the app is built. The app is
 * then opened either from the launcher or through pushed(), which delivers a Firebase message and
 * follows its notification. menu, holder, row and twice tap through the side menu, the lists and
 * the action buttons, each waiting with until for the expected screen. The server field is shared
 * between signIn and the @After hook that stops it.
 */
package com.quadazo.ccranch.fragment;

import static com.quadazo.ccranch.Backend.dialogText;
import static com.quadazo.ccranch.Backend.markers;
import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.full;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.fullScreen;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.next;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.tap;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.activity.SignUpFollowActivity;
import com.quadazo.ccranch.adapter.ParkAndAmenitiesAdapter;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.fcm.MyFirebaseMessagingService;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.function.Consumer;

import stubserver.BackendServer;

/** Places, clubs and retails as Rita reaches them: the side menu's lists and their rows, a push. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PADetailsFragmentTest {

    /**
     * Set by signIn, which every test here calls, so stopServer always has a server to stop.
     */
    private BackendServer server;

    @After
    public void stopServer() {
        // Runs after each test, so every test starts its own server in signIn with its own data
        // edits.
        server.stop();
    }

    private void signIn() throws IOException {
        // An empty change leaves the server's data as seeded.
        signIn(data -> { });
    }

    private void signIn(Consumer<JsonObject> change) throws IOException {
        server = Backend.start(change);
        Backend.signIn("resident@ccranch.test", "ranch123");
        // Both are set before any test builds MainActivity, so the activity reads them on
        // creation.
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
    }

    /** Opens the side menu's entry and waits for its list to show the title. */
    private static void menu(MainActivity main, String entry, String title) {
        // A home item passed to onOptionsItemSelected stands in for the toolbar's navigation tap
        // that opens the side menu.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The side menu's entries are read from the dialog text, so the wait is for the dialog to
        // list the entry.
        until(main, () -> dialogText().contains(entry));
        tap(main, entry);
        // Both conditions are needed: the title shows that the PAFragment's list has loaded, so
        // holder can find fragment_pa_recycler with its rows.
        until(main, () -> fullScreen(main) instanceof PAFragment && full(main).contains(title));
    }

    /** The list's row titled so. */
    private static ParkAndAmenitiesAdapter.ViewHolder holder(MainActivity main, String title) {
        // findViewHolderForAdapterPosition returns null for a position with no laid-out view, so
        // this walk relies on every row being on screen, which the 1600dp-tall qualifier in
        // @Config allows.
        RecyclerView list = fullScreen(main).getView().findViewById(R.id.fragment_pa_recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // contentEquals compares the text as a CharSequence, so a styled title matches as well
            // as a plain String.
            if (title.contentEquals(((TextView) row.findViewById(R.id.view_pa_item_tv_title)).getText())) {
                return (ParkAndAmenitiesAdapter.ViewHolder) list.getChildViewHolder(row);
            }
        }
        // Reached only when no row carries the title, which fails the test with that title named.
        throw new AssertionError("no row " + title);
    }

    /** Taps the list's row titled so. */
    private static void row(MainActivity main, String title) {
        // The click goes to the row's parent layout, which holds the row's click handling, not to
        // the title text.
        holder(main, title).itemView.findViewById(R.id.view_pa_item_fl_parent).performClick();
        // A wait whose condition is already true gives queued main-thread work a turn before the
        // caller checks the screen.
        waitFor(() -> true);
    }

    /** Taps the action button, which the server refuses the second time. */
    private static void twice(MainActivity main, String button, String done, String refused) {
        tap(main, button);
        // The first tap succeeds: the toast text must equal done, for example str_leave_club after
        // Leave the Club.
        until(main, () -> done.equals(ShadowToast.getTextOfLatestToast()));
        tap(main, button);
        // The same button tapped again is refused by the server, and the refusal shows in a
        // dialog.
        until(main, () -> dialogText().contains(refused));
        // Dismissed so that the dialog does not cover the screen for the next tap, such as the
        // Join after a Leave.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Firebase delivers a push naming the arn; a tap on its notification opens the app there. */
    private static MainActivity pushed(String arn, String name) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Clearing earlier notifications makes get(0) below this push's notification, not the one
        // from an earlier pushed() call in the same test.
        notifications.cancelAll();
        // The data carries the arn, for example "place:401", which names the page the notification
        // should open.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("body", "News from the ranch").addData("arn", arn).build());
        // Sending the notification's PendingIntent records an activity start, which the next line
        // reads back.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The app is built from that intent, so it starts as it would from a tapped notification.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        until(main, () -> fullScreen(main) instanceof PADetailsFragment && full(main).contains(name));
        return main;
    }

    /**
     * Parks & Amenities lists the places, a row opens one with its services; Clubs lists the
     * clubs, and the Hiking Club's buttons leave and join it (a second leave or join refused).
     */
    @Test
    public void listsOpenPlacesAndClubsAndTheClubIsLeftAndJoined() throws Exception {
        // The massage is free (no amount); three sessions booked at the fitness center come without their place.
        signIn(data -> {
            for (JsonElement place : data.getAsJsonArray("places")) {
                if (place.getAsJsonObject().get("id").getAsInt() == 104) {
                    place.getAsJsonObject().getAsJsonArray("services").get(1).getAsJsonObject().add("amount", JsonNull.INSTANCE);
                }
            }
            for (int i = 1; i <= 3; i++) {
                data.getAsJsonArray("events").add(JsonParser.parseString("{\"id\": " + (290 + i) + ", \"name\": \"Booked session " + i + "\","
                        + " \"category\": \"reservation\", \"type\": \"approved-reservation-event\", \"place_id\": 104, \"day_offset\": 1}"));
            }
        });
        // Built after signIn, so the activity finds the signed-in resident.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The feed's "Reserve the Pool" shows that the main screen has loaded before the menu is
        // opened.
        until(main, () -> texts(main.getWindow().getDecorView()).contains("Reserve the Pool"));

        menu(main, "Parks & Amenities", "Fitness Center");
        String places = full(main);
        // The Parks & Amenities list must hold the parks and pool but not the club or the retail.
        assertTrue(places, places.contains("Ranch House Pool") && places.contains("Cedar Creek Park") && places.contains("North Trailhead"));
        assertFalse(places.contains("Ranch Hiking Club") || places.contains("Ranch Coffee Co."));
        // The trailhead's row (no opening hours, so no state) bound again to the fitness center shows its state.
        ParkAndAmenitiesAdapter.ViewHolder trailhead = holder(main, "North Trailhead");
        ((RecyclerView) fullScreen(main).getView().findViewById(R.id.fragment_pa_recycler)).getAdapter()
                .bindViewHolder(trailhead, holder(main, "Fitness Center").getAdapterPosition());
        // The trailhead's row had its state view hidden, so this checks that binding it again
        // shows the state view once more.
        assertTrue(trailhead.itemView.findViewById(R.id.view_pa_item_tv_state).isShown());
        row(main, "Fitness Center");
        until(main, () -> fullScreen(main) instanceof PADetailsFragment && full(main).contains("Personal Training"));
        String fitness = full(main);
        // Prices and durations come back formatted, for example "$ 45.00" and "1.50 hours".
        assertTrue(fitness, fitness.contains("Massage") && fitness.contains("$ 45.00") && fitness.contains("1.50 hours"));
        // The three events added with place_id 104 and no place object still show on the fitness
        // center's page.
        assertTrue(fitness, fitness.contains("Booked session 1") && fitness.contains("Booked session 2") && fitness.contains("Booked session 3"));
        // Its small map holds one marker, at the place in the map's middle.
        View map = fullScreen(main).getView().findViewById(R.id.header_pa_details_fragment_map);
        until(main, () -> markers(map).size() == 1);
        Rect marker = new Rect();
        markers(map).get(0).getBoundsInScreen(marker);
        int[] onScreen = new int[2];
        map.getLocationOnScreen(onScreen);
        // A tolerance of 1 pixel absorbs the integer halving of the map's width.
        assertEquals(onScreen[0] + map.getWidth() / 2, marker.centerX(), 1);
        // The marker's bottom edge, not its centre, sits at the map's vertical middle, so the
        // pin's tip marks the place.
        assertEquals(onScreen[1] + map.getHeight() / 2, marker.bottom, 1);
        // The free massage's Select opens its booking calendar.
        RecyclerView services = fullScreen(main).getView().findViewById(R.id.fragment_pa_details_rv_services);
        // Position 1 is the service whose amount was set to JSON null in signIn, the free massage.
        services.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.raw_pa_services_tv_select).performClick();
        until(main, () -> fullScreen(main) instanceof CalenderFragmentSingle);
        // Back leaves the calendar so that the side menu can be opened from the place's page.
        main.onBackPressed();

        menu(main, "Clubs", "Creekside Book Club");
        // The Clubs list does not carry the places shown under Parks & Amenities.
        assertFalse(full(main).contains("Fitness Center"));
        row(main, "Ranch Hiking Club");
        until(main, () -> fullScreen(main) instanceof PADetailsFragment && full(main).contains("Leave the Club"));
        twice(main, "Leave the Club", main.getString(R.string.str_leave_club), "You are not a member");
        twice(main, "Join the Club", main.getString(R.string.str_join_club), "You are already a member");
        // A direct synchronous API call checks the server's state after the join, apart from the
        // screen.
        String joined = ApiClient.getClient().create(ApiInterface.class).clubsJoined().execute().body().toString();
        assertTrue(joined, joined.contains("Ranch Hiking Club"));
    }

    /**
     * A push names Ranch Coffee Co. by its place id: its page unfollows and follows (a second
     * unfollow refused); Creekside Market's "Sign up to follow" signs a new follower up.
     */
    @Test
    public void retailsOpenedByPlaceIdAreFollowedAndSignedUpFor() throws Exception {
        // Retail pages use the seeded data as is.
        signIn(data -> { });
        MainActivity coffee = pushed("place:401", "Ranch Coffee Co.");
        until(coffee, () -> full(coffee).contains("Unfollow"));
        // Unfollowing a second time is refused with the same message as leaving a club twice.
        twice(coffee, "Unfollow", coffee.getString(R.string.str_unfollow_successful), "You are not a member");
        tap(coffee, "Follow");
        until(coffee, () -> coffee.getString(R.string.str_follow_successful).equals(ShadowToast.getTextOfLatestToast()));

        // A second push in the same test; pushed() clears the first notification so this one is
        // read.
        MainActivity market = pushed("place:402", "Creekside Market");
        until(market, () -> full(market).contains("Sign up to follow"));
        tap(market, "Sign up to follow");
        // The "Sign up to follow" tap must start SignUpFollowActivity, which is driven directly
        // with the new follower's details.
        SignUpFollowActivity signUp = next(market, SignUpFollowActivity.class).get();
        ((TextView) signUp.findViewById(R.id.activity_signup_follow_et_fname)).setText("Nora");
        ((TextView) signUp.findViewById(R.id.activity_signup_follow_et_lname)).setText("Field");
        ((TextView) signUp.findViewById(R.id.activity_signup_follow_et_sign_email)).setText("nora.field@ccranch.test");
        ((TextView) signUp.findViewById(R.id.activity_signup_follow_et_sign_pwd)).setText("prairie9");
        ((TextView) signUp.findViewById(R.id.activity_signup_follow_et_sign_cnfrm_pwd)).setText("prairie9");
        signUp.findViewById(R.id.activity_signup_follow_btn_signup).performClick();
        // The sign-up activity finishing marks the end of the sign-up before the new account is
        // used.
        waitFor(signUp::isFinishing);

        // Signing in as the new follower makes the next API call return place 402 as she sees it.
        Backend.signIn("nora.field@ccranch.test", "prairie9");
        JsonObject place = ApiClient.getClient().create(ApiInterface.class).getSingleParkDetails(402).execute().body().getAsJsonObject("place");
        // The place's membership for her must be active after the sign-up.
        assertEquals("active", place.getAsJsonObject("membership").get("status").getAsString());
    }

    /** The Hiking Club's button opens the trailhead where it meets; back, the club's page is its own again and leaves it. */
    @Test
    public void clubPageShownAgainAfterAPlacesPageActsOnItsOwnClub() throws Exception {
        // A smart button scoped to club 301 that points at place 103, the trailhead where the club
        // meets.
        signIn(data -> data.getAsJsonArray("smart_buttons").add(JsonParser.parseString("{\"id\": 565, \"scope\": \"Club\", "
                + "\"scope_object_id\": \"301\", \"title\": \"Where We Meet\", \"type\": \"smart-button:place\", \"place_id\": \"103\"}")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(main, () -> texts(main.getWindow().getDecorView()).contains("Reserve the Pool"));
        menu(main, "Clubs", "Creekside Book Club");
        row(main, "Ranch Hiking Club");
        until(main, () -> fullScreen(main) instanceof PADetailsFragment && full(main).contains("Where We Meet"));
        tap(main, "Where We Meet");
        // The trailhead's description shows that the button opened the place's page, not the
        // club's.
        until(main, () -> fullScreen(main) instanceof PADetailsFragment && full(main).contains("Start of the 6 mile ridge trail"));

        main.onBackPressed();
        // Back must restore the club's own page, with its Leave button.
        until(main, () -> fullScreen(main) instanceof PADetailsFragment && full(main).contains("Leave the Club"));
        tap(main, "Leave the Club");
        // The leave toast shows that the button acted on the club, not on the place shown just
        // before.
        until(main, () -> main.getString(R.string.str_leave_club).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** North Trailhead sent without its coordinates: its page opens, with no marker on its small map. */
    @Test
    public void placeWithoutCoordinatesOpensWithoutAMarker() throws Exception {
        signIn(data -> {
            for (JsonElement place : data.getAsJsonArray("places")) {
                if (place.getAsJsonObject().get("id").getAsInt() == 103) {
                    // Both coordinates are removed from place 103, so its page has no position to
                    // mark.
                    place.getAsJsonObject().remove("latitude");
                    place.getAsJsonObject().remove("longitude");
                }
            }
        });
        MainActivity trailhead = pushed("place:103", "North Trailhead");
        until(trailhead, () -> full(trailhead).contains("Start of the 6 mile ridge trail"));
        // One more turn for queued work before the check, so an empty marker list is not read too
        // early.
        waitFor(() -> true);
        assertTrue(markers(fullScreen(trailhead).getView().findViewById(R.id.header_pa_details_fragment_map)).isEmpty());
    }
}
