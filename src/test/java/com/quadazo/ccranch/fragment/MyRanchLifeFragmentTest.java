/*
 * Robolectric tests of the feed screen, each against a stub backend whose seed data the test may
 * change through a callback before the server starts. Most tests reach the feed through feedOf,
 * which signs in on the real login screen and builds MainActivity from the intent the login
 * started. The guest test goes through the passphrase screen in the same way, and the recycled-row
 * test signs in through Backend and builds the activity directly. Helpers collect the button
 * titles, return the fragment in the full-screen container (null while the feed itself shows), and
 * lay a list out at once. Tests then check texts, toasts, dialogs and which screen holds that
 * container.
 */
package com.quadazo.ccranch.fragment;

import static com.quadazo.ccranch.Backend.dialogText;
import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static com.quadazo.ccranch.fragment.ChatFragmentTest.tapRow;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.first;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.GuestActivity;
import com.quadazo.ccranch.activity.LoginActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.AnnouncementAdapter;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stubserver.BackendServer;

/** The feed, for a resident and for a guest, and its payment button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MyRanchLifeFragmentTest {

    /**
     * Replaced by each test; the payment test stops Rita's server itself before feedOf starts
     * Ben's, and stopServer then stops the second one.
     */
    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in through the login screen, as the user does, and opens the feed it leads to (past the intro). */
    private MainActivity feedOf(String email, Consumer<JsonObject> change) throws IOException {
        // Started before the login screen is built, since the sign-in goes to this server.
        server = Backend.start(change);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_et_sign_email)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_et_sign_pwd)).setText("ranch123");
        login.findViewById(R.id.activity_login_btn_signin).performClick();
        // Sign-in completes later, so this waits for the login's next activity, peeking so that
        // the intent stays for getNextStartedActivity below.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Set after login and before the feed is built, so the feed opens past the intro.
        UserPreferences.getInstance().setFirstTime(false);
        // Building MainActivity from the login's own intent keeps whatever the login put in it.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /**
     * Collects every button title in adapter order, not only the laid-out ones: each position is
     * scrolled to and bound before its holder is read.
     */
    private static List<String> buttons(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recyclerSmartbutton);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Lets the scroll settle before the holder is looked up.
            waitFor(() -> true);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // A position still without a holder gives an empty string, so the list always has one
            // entry per item; trim drops the trailing newline.
            titles.add(row == null ? "" : texts(row.itemView).trim());
        }
        return titles;
    }

    private static Fragment screen(MainActivity main) {
        // Null while the feed itself shows, which is how the tests tell the feed is back.
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
    }

    @Test
    public void ritasFeedGreetsHerWithHerButtonsEventsPlacesAndAnnouncements() throws IOException {
        MainActivity main = feedOf("resident@ccranch.test", data -> { });
        // Waits for both an event and a place before taking one snapshot of the screen text for
        // the asserts below.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Family Movie Night")
                && texts(main.getWindow().getDecorView()).contains("Ranch House Pool"));
        String feed = texts(main.getWindow().getDecorView());
        // The greeting varies with the time of day, so any of the three is accepted.
        assertTrue(feed, feed.contains("Good Evening\nRita Alvarez\n") || feed.contains("Good Morning\nRita Alvarez\n") || feed.contains("Good Afternoon\nRita Alvarez\n"));
        assertTrue(feed, feed.contains("Sunrise Yoga\n") && feed.contains("The pool is closed until 12:00 for filter service."));
        // Harvest Festival must be absent for Rita; the guest test expects it for the HARVEST24
        // guest.
        assertTrue(feed, feed.contains("Fitness Center - Personal Training") && !feed.contains("Harvest Festival"));
        List<String> buttons = buttons(main);
        // Only the first button's place is fixed; the others are checked for presence or absence.
        assertEquals("Reserve the Pool", buttons.get(0));
        assertTrue(buttons.toString(), buttons.contains("Maintenance Request") && buttons.contains("Pay HOA Dues"));
        assertFalse(buttons.contains("Text the Board") || buttons.contains("Board Members"));

        main.findViewById(R.id.rlOpenRequest).performClick();
        waitFor(() -> screen(main) instanceof AnnouncementFragment);
        String announcements = texts(screen(main).getView());
        // The two request names must come out adjacent, in this order, each on its own line.
        assertTrue(announcements, announcements.contains("Pool opens for the season") && announcements.contains("Summer concert series")
                && announcements.contains("Maintenance Request\nArchitectural Review\n"));
        assertFalse(announcements.contains("Winter lights"));
    }

    /** The feed's toolbar shows its logo and menu button, whose tap opens the side menu. */
    private static void sideMenuOpensFromTheToolbar(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        View menuButton = null;
        // The navigation button has no id, so it is found as the ImageButton holding the very
        // drawable object the toolbar reports as its navigation icon; if several match, the last
        // wins.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton
                    && ((ImageButton) toolbar.getChildAt(i)).getDrawable() == toolbar.getNavigationIcon()) {
                menuButton = toolbar.getChildAt(i);
            }
        }
        // Fails if the button is missing or hidden, or if the logo is hidden.
        assertTrue(menuButton != null && menuButton.isShown() && main.findViewById(R.id.iv_logo_title).isShown());
        menuButton.performClick();
        waitFor(() -> dialogText().contains("Neighbors"));
        // Dismissed so that the next step starts with no dialog over the feed.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * Back from a place's details, from Community Events, and from a request's chat and its list,
     * the feed has its toolbar.
     */
    @Test
    public void feedShownAgainHasItsToolbarAndSideMenu() throws IOException {
        MainActivity main = feedOf("resident2@ccranch.test", data -> { });
        tapRow(main.findViewById(R.id.recyclerSmartbutton), "Ranch House Pool");
        waitFor(() -> screen(main) instanceof PADetailsFragment);
        main.onBackPressed();
        // A null screen means the feed is back.
        waitFor(() -> screen(main) == null);
        sideMenuOpensFromTheToolbar(main);
        tapRow(main.findViewById(R.id.recyclerSmartbutton), "Community Events");
        // These screens hide the toolbar, which is why each return to the feed checks the toolbar
        // again.
        waitFor(() -> screen(main) instanceof RecurringFragment && !main.findViewById(R.id.toolbar).isShown());
        main.onBackPressed();
        waitFor(() -> screen(main) == null);
        sideMenuOpensFromTheToolbar(main);

        tapRow(main.findViewById(R.id.recyclerSmartbutton), "Architectural Review");
        waitFor(() -> screen(main) instanceof ChatFragment && !main.findViewById(R.id.toolbar).isShown());
        // Back from the chat lands on the request list, not the feed; a second back reaches the
        // feed.
        screen(main).getView().findViewById(R.id.ivBackFromDetails).performClick();
        waitFor(() -> screen(main) instanceof UserRequestListFragment);
        screen(main).getView().findViewById(R.id.ivBackFromDetails).performClick();
        waitFor(() -> screen(main) == null);
        sideMenuOpensFromTheToolbar(main);
    }

    @Test
    public void harvestGuestIsWelcomedToTheFestivalAndAskedToSignInForSettings() throws IOException {
        // No sign-in here: the guest screen's passphrase is all the guest gives.
        server = Backend.start(data -> { });
        UserPreferences.getInstance().setFirstTime(false);
        GuestActivity guest = Robolectric.buildActivity(GuestActivity.class).setup().get();
        ((EditText) guest.findViewById(R.id.activity_guest_edt_passphrase)).setText("HARVEST24");
        guest.findViewById(R.id.activity_guest_btn_signin).performClick();
        waitFor(() -> shadowOf(guest).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(guest).getNextStartedActivity()).setup().get();
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Harvest Festival"));
        String feed = texts(main.getWindow().getDecorView());
        // The guest is greeted with the community's name, not a resident's.
        assertTrue(feed, feed.contains("Welcome to\nMaple Hollow\n") && feed.contains("Summer Concert on the Lawn"));
        assertFalse(feed, feed.contains("Sunrise Yoga") || feed.contains("Rita Alvarez"));
        // Guests still get Maintenance Request among their buttons.
        assertTrue(buttons(main).contains("Maintenance Request"));

        // For a guest, the settings button only raises the sign-in toast and opens no screen.
        main.findViewById(R.id.setting_page).performClick();
        assertEquals(main.getString(R.string.login_dialog_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(null, screen(main));
    }

    @Test
    public void payHoaDuesChargesRitasCardAndSendsBenToAddOne() throws IOException {
        MainActivity rita = feedOf("resident@ccranch.test", data -> { });
        tapRow(rita.findViewById(R.id.recyclerSmartbutton), "Pay HOA Dues");
        // Rita has a saved card, which the payment dialog shows along with the amount.
        waitFor(() -> dialogText().contains("visa 1111"));
        assertTrue(dialogText(), dialogText().contains("$25.00"));
        // The same button pays for Rita here and, for Ben below, leads to settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_payment_btn_reserve).performClick();
        waitFor(() -> "Payment successful".equals(ShadowToast.getTextOfLatestToast()));
        // Stopped by hand so that feedOf can start Ben's server in the field; stopServer then
        // stops his.
        server.stop();

        MainActivity ben = feedOf("resident2@ccranch.test", data -> { });
        tapRow(ben.findViewById(R.id.recyclerSmartbutton), "Pay HOA Dues");
        // Ben has no card, so the dialog offers setup and shows no amount.
        waitFor(() -> dialogText().contains("Setup Payment Method"));
        assertFalse(dialogText().contains("$25.00"));
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_payment_btn_reserve).performClick();
        waitFor(() -> screen(ben) instanceof SettingFragment);

        // Rita's feed, still open under Ben's, binds its events anew from her own list.
        RecyclerView ritas = rita.findViewById(R.id.event_recycler_new);
        // Forces Rita's still-open event list to rebind, then lays it out at once so the new rows
        // can be read.
        ritas.getAdapter().notifyDataSetChanged();
        layOut(ritas);
        String events = texts(ritas);
        // Family Movie Night present and Summer Concert on the Lawn absent mark the rows as
        // Rita's.
        assertTrue(events, events.contains("Family Movie Night") && !events.contains("Summer Concert on the Lawn"));
    }

    /** Lays the list out at once, as the next frame would. */
    private static void layOut(RecyclerView list) {
        // Measures at the list's current size, exact in both directions, then lays it out in
        // place, so a changed adapter gets fresh rows without waiting for a frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        waitFor(() -> true);
    }

    /** The holder of the feed's event row showing the name. */
    private static RecyclerView.ViewHolder row(RecyclerView events, String name) {
        // Matches the name view exactly, over laid-out children only; the holder gives access to
        // the row's other views.
        for (int i = 0; i < events.getChildCount(); i++) {
            if (name.contentEquals(((TextView) events.getChildAt(i).findViewById(R.id.view_feed_regular_item_tv_name)).getText())) {
                return events.getChildViewHolder(events.getChildAt(i));
            }
        }
        throw new AssertionError("no row " + name + " in " + texts(events));
    }

    /** A booked place whose details are missing is listed without a badge, and its tap stays on the feed. */
    @Test
    public void bookingWithoutItsPlaceShowsNoBadge() throws Exception {
        // Adds reservation event 299, one day ahead, and user 1's booking of it, with nothing else
        // seeded for it.
        MainActivity main = feedOf("resident@ccranch.test", data -> {
            data.getAsJsonArray("events").add(JsonParser.parseString("{\"id\": 299, \"name\": \"Shelter Booking\", \"category\": \"reservation\","
                    + " \"type\": \"approved-reservation-event\", \"day_offset\": 1, \"open_time_local\": \"09:00\", \"close_time_local\": \"10:00\"}"));
            data.getAsJsonArray("event_reservations").add(JsonParser.parseString("{\"id\": 1099, \"target_id\": \"299\", \"event_id\": 299,"
                    + " \"user_id\": 1, \"guest_ids\": [], \"spots\": {\"Adult\": 1}, \"status\": \"reserved\"}"));
        });
        RecyclerView events = main.findViewById(R.id.event_recycler_new);
        waitFor(() -> texts(events).contains("Shelter Booking"));
        // The saved badge must not be shown for this row.
        assertFalse(row(events, "Shelter Booking").itemView.findViewById(R.id.view_feed_regular_item_btn_saved).isShown());
        // The click goes to the row's parent layout, the part that reacts to taps.
        row(events, "Shelter Booking").itemView.findViewById(R.id.view_feed_regular_item_fl_parent).performClick();
        // idle runs the click's queued work before the check that no screen opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, screen(main));
    }

    /**
     * Rows recycled from the feed's hidden AR and check-in buttons show the next button (one the
     * server sent without a type), and a row recycled from an announcement without text shows the
     * next one's text.
     */
    @Test
    public void recycledFeedRowsShowTheNextButtonAndAnnouncement() throws IOException {
        // Two changes: Parking Help loses its type, and the first announcement gets empty text.
        server = Backend.start(data -> {
            for (JsonElement button : data.getAsJsonArray("smart_buttons")) {
                if (button.getAsJsonObject().get("title").getAsString().equals("Parking Help")) {
                    button.getAsJsonObject().remove("type");
                }
            }
            data.getAsJsonArray("announcements").get(0).getAsJsonObject().addProperty("text", "");
        });
        // Signs in through Backend and builds the activity directly, without the login screen.
        Backend.signIn("resident@ccranch.test", "ranch123");
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerSmartbutton);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        List<String> buttons = new ArrayList<>();
        // Titles come from the same API the app calls, fetched synchronously; their indices are
        // used as the adapter positions of those buttons.
        for (SmartButtonModel.SmartButton button : ApiClient.getClient().create(ApiInterface.class).getSmartButtons("Feed", "").execute().body().getSmartButtons()) {
            buttons.add(button.getTitle());
        }
        for (String hidden : new String[]{"Explore Nearby", "Check In"}) {
            // A fresh holder of the first item's type is bound to the hidden button and then
            // rebound to Parking Help, as recycling would do.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
            list.getAdapter().bindViewHolder(row, buttons.indexOf(hidden));
            list.getAdapter().bindViewHolder(row, buttons.indexOf("Parking Help"));
            // The rebind must undo both ways a hidden row could be collapsed: visibility and zero
            // height.
            assertTrue(hidden, row.itemView.getVisibility() == View.VISIBLE && row.itemView.getLayoutParams().height != 0);
            assertEquals("Parking Help", texts(row.itemView).trim());
        }

        main.findViewById(R.id.rlOpenRequest).performClick();
        waitFor(() -> screen(main) instanceof AnnouncementFragment);
        RecyclerView announcements = screen(main).getView().findViewById(R.id.announcement_recycler);
        // The same recycling by hand: position 0 is the announcement with empty text, position 1
        // one that starts with "Bring a blanket".
        AnnouncementAdapter.MyViewHolder row = (AnnouncementAdapter.MyViewHolder) announcements.getAdapter().createViewHolder(announcements, announcements.getAdapter().getItemViewType(0));
        announcements.getAdapter().bindViewHolder(row, 0);
        // Empty text leaves the description hidden.
        assertFalse(row.description.getVisibility() == View.VISIBLE);
        announcements.getAdapter().bindViewHolder(row, 1);
        // Rebound to an announcement with text, the description shows again with that text.
        assertTrue(row.description.getVisibility() == View.VISIBLE && row.description.getText().toString().startsWith("Bring a blanket"));
    }

    /** The save-password prompt, accepted after the Resident Portal's login is saved, opens the portal. */
    @Test
    public void savePasswordPromptAcceptedOpensThePortal() throws IOException {
        MainActivity main = feedOf("resident@ccranch.test", data -> { });
        // This button opens a login dialog whose email and password fields are filled in next.
        tap(main, "Resident Portal");
        Dialog ask = ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(R.id.activity_login_et_sign_email)).setText("rita@portal.test");
        ((TextView) ask.findViewById(R.id.activity_login_et_sign_pwd)).setText("juniper12");
        tap(main, "Save");
        // Hands request code 22 with RESULT_OK straight to the fragment in the main container, as
        // the accepted save-password prompt would.
        main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container).onActivityResult(22, Activity.RESULT_OK, null);
        // The portal opens in the newest dialog, inside a WebView.
        WebView page = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // The WebView's last loaded URL must be the portal's address.
        assertEquals("https://portal.ccranch.test", shadowOf(page).getLastLoadedUrl());
    }
}
