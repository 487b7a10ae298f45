/*
 * Drives the app's smart buttons end to end under Robolectric against a stub backend, pressing
 * them the way a user does and checking the screens, dialogs and intents that follow. Each test
 * calls feed first, which starts the stub server, signs in and waits for the feed; stopServer then
 * stops that server and resets the handler's static guards. The static helpers locate views by
 * their exact text, swiping every visible list row by row into view, and read screen text from the
 * activity window, shown dialogs and the full-screen fragment container. They are public and
 * static so that screens other than MainActivity, such as DetailActivity, can use them too.
 */
package com.quadazo.ccranch.utils;

import static com.quadazo.ccranch.Backend.dialogText;
import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FullScreenVideoViewActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.dialog.SaveCredentialDialogFragment;
import com.quadazo.ccranch.fragment.CalenderFragmentSingle;
import com.quadazo.ccranch.fragment.EventDetailFragment;
import com.quadazo.ccranch.fragment.ImageGalleryFragment;
import com.quadazo.ccranch.fragment.ImageSliderFragment;
import com.quadazo.ccranch.fragment.NeighborDetailFragment;
import com.quadazo.ccranch.fragment.NeighbourSmartButtonFragment;
import com.quadazo.ccranch.fragment.PADetailsFragment;
import com.quadazo.ccranch.fragment.PAFragment;
import com.quadazo.ccranch.fragment.RecurringDetailFragment;
import com.quadazo.ccranch.fragment.RecurringFragment;
import com.quadazo.ccranch.fragment.ZendeskFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.BackendServer;

/** Smart buttons pressed as a user presses them, from the feed and the screens they open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SmartButtonEventHandlerTest {

    /**
     * Stub backend started by feed for each test; stopServer needs it set, so every test must go
     * through feed.
     */
    private BackendServer server;
    /**
     * Controller of the feed activity, kept so tests can drive its lifecycle and replace it on a
     * restore.
     */
    private ActivityController<MainActivity> activity;

    @After
    public void stopServer() {
        // Stops the stub started in feed so the next test can start its own.
        server.stop();
        // The guards are statics of the process; the next test starts with them as a new process does.
        SmartButtonEventHandler.isSmartButtonPressed = SmartButtonEventHandler.isDownloadButtonPressed = true;
    }

    private MainActivity feed(String email) throws IOException {
        // Uses the stub data as it is, with a change that does nothing.
        return feed(email, data -> { });
    }

    /**
     * The change gets the stub data as a JsonObject before the server serves it; tests use it to
     * add buttons, flags or chat messages.
     */
    private MainActivity feed(String email, Consumer<JsonObject> change) throws IOException {
        // Started before sign-in, with the handle kept for stopServer.
        server = Backend.start(change);
        Backend.signIn(email, "ranch123");
        // Marks the first run as done, and the static user as normal, before the activity is
        // built, so MainActivity starts with these settings.
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        // setup takes the activity through create, start and resume, so it is on screen when
        // returned.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = activity.get();
        // "Reserve the Pool" marks the feed as loaded; every test builds on it being shown.
        until(main, () -> texts(main.getWindow().getDecorView()).contains("Reserve the Pool"));
        return main;
    }

    /** Waits for the app as Backend.waitFor does, telling what the screen shows if it never comes. */
    public static void until(Activity activity, BooleanSupplier condition) {
        // On a timeout, the original AssertionError is kept as the cause and the message gains the
        // screen text, plus the fragment in the full-screen container and its text when the
        // activity is MainActivity.
        try {
            waitFor(condition);
        } catch (AssertionError e) {
            throw new AssertionError("timed out; the screen shows:\n" + screen(activity)
                    + (activity instanceof MainActivity ? "\nover it " + fullScreen((MainActivity) activity) + ":\n" + full((MainActivity) activity) : ""), e);
        }
    }

    public static Fragment fullScreen(MainActivity activity) {
        // Null when nothing sits in the container, so tests compare it with null to tell that back
        // has closed an overlay.
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
    }

    /** The texts of the screen in the full-screen container (over the feed), its lists swiped through. */
    public static String full(MainActivity activity) {
        // With no fragment or no view yet there is nothing to read, so the empty string lets
        // contains checks simply fail and keep waiting.
        if (fullScreen(activity) == null || fullScreen(activity).getView() == null) {
            return "";
        }
        View root = fullScreen(activity).getView();
        // Starts from what is laid out now, then adds each list's text again after every swipe, so
        // a row's text can appear more than once; callers only use contains.
        StringBuilder all = new StringBuilder(texts(root));
        List<RecyclerView> lists = new ArrayList<>();
        collect(root, RecyclerView.class, lists);
        for (RecyclerView list : lists) {
            // Goes row by row from position 0 to the adapter's count; a list without an adapter is
            // skipped.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                swipeTo(list, i);
                all.append(texts(list));
            }
        }
        return all.toString();
    }

    public static String screen(Activity activity) {
        // Takes the activity window first, then each dialog still showing, so text in a login
        // prompt or viewer counts as on screen.
        StringBuilder all = new StringBuilder(texts(activity.getWindow().getDecorView()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs that have since been dismissed, so only those
            // still showing are read.
            if (dialog.isShowing()) {
                all.append(texts(dialog.getWindow().getDecorView()));
            }
        }
        return all.toString();
    }

    /**
     * Taps the view showing the text (or the row holding it), on the screen or a dialog over it,
     * swiping lists along until it shows, waiting for it as a user does; then lets the app answer.
     */
    public static void tap(Activity activity, String text) {
        // One-slot array so the lambda, which may only capture effectively final locals, can hand
        // the found view back out.
        View[] target = new View[1];
        try {
            // Each poll searches again, since the text may only show once the app has loaded or
            // swiped it in.
            waitFor(() -> (target[0] = locate(activity, text)) != null);
        } catch (AssertionError e) {
            throw new AssertionError("nothing shows " + text + "; the screen shows:\n" + screen(activity), e);
        }
        View view = target[0];
        // A text view is often a child of the clickable row, so this climbs to the nearest
        // ancestor with a click listener. If none has one it stops at the top view, whose parent
        // is not a View, and clicks that.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // A condition already true, so this only goes through waitFor for its pass that lets the
        // app answer the click before the test reads the screen.
        waitFor(() -> true);
    }

    private static View locate(Activity activity, String text) {
        List<View> roots = new ArrayList<>();
        // Roots are searched in list order: each showing dialog is inserted at the front, so with
        // dialogs A then B shown the order is B, A, then the activity window, and a dialog's text
        // wins over the same text beneath it.
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        for (View root : roots) {
            // Looks at the laid-out tree first; lists are swiped only when that finds nothing.
            View view = find(root, text);
            List<RecyclerView> lists = new ArrayList<>();
            collect(root, RecyclerView.class, lists);
            for (RecyclerView list : lists) {
                // The view == null check stops swiping once a row shows the text, leaving the list
                // scrolled there so the click lands on a laid-out row.
                for (int i = 0; view == null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                    swipeTo(list, i);
                    view = find(list, text);
                }
            }
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** Scrolls the list to the row and lays it out there at once, as the next frame would. */
    private static void swipeTo(RecyclerView list, int position) {
        // scrollToPosition alone only asks for a layout, so the measure and layout below, at the
        // list's current size and place, bring the row in without waiting for a frame.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Runs the work queued on the main looper, such as bindings posted by the adapter, before
        // the caller reads the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // The text must match exactly and the view must be shown with its ancestors, so "Pool"
        // does not match "Pool Help" and hidden pages are passed over.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first in child order, so the first match in drawing order is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Hidden views are left out but still walked; their children fail isShown as well, so
        // nothing under a hidden view is collected.
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * Pre-order search for the first shown view of the type; with none, get(0) throws
     * IndexOutOfBoundsException.
     */
    public static <T extends View> T first(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.get(0);
    }

    /** The activity the app started last, running. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue, unlike
        // peekNextStartedActivity, so each started activity is consumed once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks the started class by name before building it, so a wrong screen fails here rather
        // than in setup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the activity with the same intent and its extras, and runs it through setup so
        // the test can read its screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * A new process starts the guards open, so the first "Reserve the Pool" opens the booking
     * calendar; back without booking lets "Pool Help" search, and leaving the results lets it
     * search again. (Own sandbox, so the guards are as a new process loads them.)
     */
    @Test
    @Config(instrumentedPackages = "com.quadazo.ccranch.freshprocess")
    public void guardedButtonsWorkOnTheFirstPressAndAgainAfterBack() throws IOException {
        // Only this test uses the package in its Config, which gives it the sandbox that loads the
        // guards fresh.
        MainActivity main = feed("resident@ccranch.test");

        tap(main, "Reserve the Pool");
        // The calendar shows in the full-screen container; "Reset" is read from the screen to
        // confirm it laid out.
        until(main, () -> fullScreen(main) instanceof CalenderFragmentSingle);
        assertTrue(screen(main).contains("Reset"));

        // Back without booking closes the calendar; the next tap checks the guard let go.
        main.onBackPressed();
        until(main, () -> fullScreen(main) == null);
        tap(main, "Pool Help");
        // peek waits for the start without consuming it, so next can still take the intent.
        until(main, () -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<DetailActivity> results = next(main, DetailActivity.class);
        // Lets the results screen load the search from the stub before reading it.
        waitFor(() -> true);
        String shown = screen(results.get());
        // The stub has two pool articles and a fob article; only the two matching "pool" may show.
        assertTrue(shown, shown.contains("2 articles found for \"pool\""));
        assertTrue(shown.contains("Pool hours and rules") && shown.contains("Reserving a pool lane"));
        assertFalse(shown.contains("Replacing a lost fob"));

        // The details back arrow finishes the results screen; pause, stop and destroy then take it
        // off as the system would.
        results.get().findViewById(R.id.ivBackFromDetails).performClick();
        assertTrue(results.get().isFinishing());
        results.pause().stop().destroy();
        // A second search after leaving the results must start the results screen again.
        tap(main, "Pool Help");
        until(main, () -> shadowOf(main).peekNextStartedActivity() != null);
        // Only the type extra of the new intent is checked, since the results were already read
        // above.
        assertEquals("zendesk_search", shadowOf(main).getNextStartedActivity().getStringExtra("type"));
    }

    /** A query nothing matches says so; a search without one lists every article, and one opens. */
    @Test
    public void helpSearchWithoutHitsAndWithoutAQuery() throws IOException {
        MainActivity main = feed("resident@ccranch.test");

        // The stub has no article for "parking", so the results screen reports none.
        tap(main, "Parking Help");
        until(main, () -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<DetailActivity> results = next(main, DetailActivity.class);
        waitFor(() -> true);
        assertTrue(screen(results.get()).contains("No articles found for \"parking\""));
        assertFalse(screen(results.get()).contains("Pool hours and rules"));

        // A help center with no query lists every article in the full-screen container, with its
        // count in the heading.
        tap(main, "Help Center");
        until(main, () -> fullScreen(main) instanceof ZendeskFragment);
        String shown = screen(main);
        assertTrue(shown, shown.contains("Help center: 4 articles"));
        assertTrue(shown.contains("Replacing a lost fob") && shown.contains("Trash and recycling days"));

        tap(main, "Replacing a lost fob");
        // The article opens in a dialog holding a WebView; the shadow records the url it was asked
        // to load.
        WebView page = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("https://help.ccranch.test/articles/lost-fob", shadowOf(page).getLastLoadedUrl());
    }

    /** Board Members and Ranch Staff list the users of that role, the viewer left out. */
    @Test
    public void userListingShowsTheUsersOfTheRole() throws IOException {
        // Signed in as the second resident, so the viewer left out of the listings is that
        // account.
        MainActivity main = feed("resident2@ccranch.test");
        // The home menu item brings up a menu whose text dialogText reads; Neighbors is chosen
        // from it.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        until(main, () -> dialogText().contains("Neighbors"));
        tap(main, "Neighbors");

        tap(main, "Board Members");
        // Board Members lists only that role: Rita Alvarez shows and the staff member does not.
        until(main, () -> fullScreen(main) instanceof NeighbourSmartButtonFragment && full(main).contains("Rita Alvarez"));
        assertFalse(full(main).contains("Grace Kim"));

        // Back closes this listing before Ranch Staff opens a listing of its own, so the two lists
        // are not mixed.
        main.onBackPressed();
        until(main, () -> !(fullScreen(main) instanceof NeighbourSmartButtonFragment));
        tap(main, "Ranch Staff");
        until(main, () -> fullScreen(main) instanceof NeighbourSmartButtonFragment && full(main).contains("Grace Kim"));
        assertFalse(full(main).contains("Rita Alvarez"));
    }

    /**
     * A url opens in the document viewer; a password-manager url first asks for the login,
     * refusing an empty one, and once saved opens with it.
     */
    @Test
    public void urlAndPasswordManagerUrlOpenInTheViewer() throws IOException {
        MainActivity main = feed("resident@ccranch.test");

        tap(main, "Ranch Website");
        // The website button opens its url in a viewer dialog.
        WebView page = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("https://www.ccranch.test", shadowOf(page).getLastLoadedUrl());
        // The viewer is closed so the next tap reaches the feed under it.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_cancel).performClick();

        tap(main, "Resident Portal");
        // A password-manager url first shows a prompt naming the url instead of opening the
        // viewer.
        assertTrue(screen(main).contains("https://portal.ccranch.test"));
        // Save with both fields empty is refused with a toast.
        tap(main, "Save");
        assertEquals("Please enter valid credentials", ShadowToast.getTextOfLatestToast());

        // Pressing the button again brings the prompt back for a real login.
        tap(main, "Resident Portal");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((TextView) ask.findViewById(R.id.activity_login_et_sign_email)).setText("rita@portal.test");
        ((TextView) ask.findViewById(R.id.activity_login_et_sign_pwd)).setText("juniper12");
        tap(main, "Save");
        // A valid save closes the prompt.
        assertFalse(ask.isShowing());

        // With a login saved, the same button now opens the viewer straight away.
        tap(main, "Resident Portal");
        Dialog viewer = ShadowDialog.getLatestDialog();
        page = first(viewer.getWindow().getDecorView(), WebView.class);
        assertEquals("https://portal.ccranch.test", shadowOf(page).getLastLoadedUrl());
        // The shadow WebView loads no page, so the test calls the client's page-finished step
        // itself; the viewer is then expected to show the saved login.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://portal.ccranch.test");
        String shown = texts(viewer.getWindow().getDecorView());
        assertTrue(shown, shown.contains("rita@portal.test") && shown.contains("juniper12"));
    }

    /** The login prompt restored in a new process, without the handler that asked, is closed. */
    @Test
    public void passwordManagerPromptRestoredWithoutItsCallerIsClosed() throws IOException {
        // Opens the login prompt, then saves state and destroys the activity with the prompt still
        // up.
        tap(feed("resident@ccranch.test"), "Resident Portal");
        Bundle saved = new Bundle();
        activity.pause().stop().saveInstanceState(saved).destroy();
        // Clears the static click handler as a new process would, so the restored prompt has no
        // caller.
        ReflectionHelpers.setStaticField(SaveCredentialDialogFragment.class, "onSaveCredentialsButtonClick", null);
        // A new activity restored from the saved bundle stands in for the app brought back in a
        // new process.
        activity = Robolectric.buildActivity(MainActivity.class).setup(saved);
        // Lets the restored fragments run their start-up before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt, found by its tag, must be gone rather than shown with nothing to call.
        assertNull(activity.get().getSupportFragmentManager().findFragmentByTag("CredentialsDialogFrag"));
    }

    /** A password-manager url in a menu asks for the login and, once saved, opens with it. */
    @Test
    public void passwordManagerUrlInAMenuSavesTheLogin() throws IOException {
        // Adds a password-manager child with id 609 to the button with id 516, so it shows only
        // inside that menu.
        MainActivity main = feed("resident@ccranch.test", data -> {
            for (JsonElement button : data.getAsJsonArray("smart_buttons")) {
                if (button.getAsJsonObject().get("id").getAsInt() == 516) {
                    button.getAsJsonObject().getAsJsonArray("children").add(JsonParser.parseString(
                            "{\"id\": 609, \"title\": \"Tenant Portal\", \"type\": \"smart-button:password-manager-url\", \"url\": \"https://tenants.ccranch.test\"}"));
                }
            }
        });

        // Opening Quick Links shows its children, the added Tenant Portal among them.
        tap(main, "Quick Links");
        tap(main, "Tenant Portal");
        Dialog ask = ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(R.id.activity_login_et_sign_email)).setText("rita@tenants.test");
        ((TextView) ask.findViewById(R.id.activity_login_et_sign_pwd)).setText("juniper12");
        tap(main, "Save");
        // Saving from a menu opens the viewer at once, so the latest dialog is now the viewer.
        Dialog viewer = ShadowDialog.getLatestDialog();
        WebView page = first(viewer.getWindow().getDecorView(), WebView.class);
        assertEquals("https://tenants.ccranch.test", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://tenants.ccranch.test");
        String shown = texts(viewer.getWindow().getDecorView());
        assertTrue(shown, shown.contains("rita@tenants.test") && shown.contains("juniper12"));
    }

    /** A user listing offered in a request's chat lists the users of the role over the chat. */
    @Test
    public void userListingInARequestChatListsTheUsers() throws IOException {
        // Adds a chat message from the admin to request 701 that carries a user-listing button for
        // role 3.
        MainActivity main = feed("resident@ccranch.test", data -> {
            for (JsonElement request : data.getAsJsonArray("user_requests")) {
                if (request.getAsJsonObject().get("id").getAsInt() == 701) {
                    request.getAsJsonObject().getAsJsonArray("messages").add(JsonParser.parseString(
                            "{\"id\": 12, \"sender\": \"admin\", \"smart_button\": {\"id\": 522, \"title\": \"Ranch Staff\", \"type\": \"smart-button:user-listing\", \"user_role_id\": \"3\"}}"));
                }
            }
        });

        // The request opens in DetailActivity, where its chat shows the added button.
        tap(main, "Maintenance Request");
        until(main, () -> shadowOf(main).peekNextStartedActivity() != null);
        DetailActivity detail = next(main, DetailActivity.class).get();
        tap(detail, "Ranch Staff");
        // DetailActivity has its own full-screen container, so the listing opens over the chat
        // there rather than in the feed.
        until(detail, () -> detail.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container) instanceof NeighbourSmartButtonFragment);
        until(detail, () -> screen(detail).contains("Grace Kim"));
    }

    /**
     * Phone dials, email writes to the address, a text message goes to the number; back from the
     * SMS app the neighbour's "Text the Board" texts again, and after it the detail's back arrow
     * lets "Board Members" open.
     */
    @Test
    public void phoneEmailAndTextMessageOpenTheirApps() throws IOException {
        MainActivity main = feed("resident@ccranch.test");

        tap(main, "Call the Front Desk");
        // Dialing uses ACTION_DIAL with a tel uri, which opens the dialer without placing the
        // call.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:970-555-0100", dial.getDataString());

        tap(main, "Email the HOA");
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the
        // SENDTO is read from there.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address and subject are percent-encoded: "@" as %40 and each space as %20.
        assertEquals("mailto:hoa%40ccranch.test?subject=Email%20the%20HOA", mail.getDataString());

        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        until(main, () -> dialogText().contains("Neighbors"));
        tap(main, "Neighbors");
        // The neighbour list fills in the full-screen container; Ben Carter's detail holds the
        // texting button.
        until(main, () -> full(main).contains("Ben Carter"));
        tap(main, "Ben Carter");
        until(main, () -> fullScreen(main) instanceof NeighborDetailFragment && full(main).contains("Text the Board"));
        tap(main, "Text the Board");
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:970-555-0110", sms.getDataString());

        // The SMS app comes to the front, and the user comes back from it.
        activity.pause().stop();
        activity.restart().resume();
        // Back from the SMS app the same button must text again rather than stay blocked.
        tap(main, "Text the Board");
        sms = shadowOf(main).getNextStartedActivity();
        // A missing intent compares as null, so the failure is an assertion message rather than a
        // NullPointerException.
        assertEquals("sms:970-555-0110", sms == null ? null : sms.getDataString());
        // The detail's own back arrow returns to the list; Board Members must then open its
        // listing.
        fullScreen(main).getView().findViewById(R.id.ivBackFromDetails).performClick();
        until(main, () -> full(main).contains("Board Members"));
        tap(main, "Board Members");
        until(main, () -> fullScreen(main) instanceof NeighbourSmartButtonFragment);
    }

    /**
     * The model home gives a door code, whose dialog's Leave ends the visit; leaving again is
     * refused. The pool's check-in action checks the user in.
     */
    @Test
    public void serverActionsGiveAndEndAVisitAndCheckIn() throws IOException {
        MainActivity main = feed("resident@ccranch.test");

        tap(main, "Model Home Access");
        // The model home action answers with a dialog titled with the access code.
        until(main, () -> dialogText().contains("Access code for The Juniper Model"));
        WebView code = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // The code is loaded into the WebView as HTML; the check only requires six digits in bold.
        assertTrue(shadowOf(code).getLastLoadData().data.matches(".*<b>\\d{6}</b>.*"));
        // Leave in that dialog ends the visit, and the server then thanks the user.
        tap(main, "Leave");
        until(main, () -> dialogText().contains("Thank you for visiting"));
        // Closes the thanks dialog so the feed is free for the next tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.view_accesscode_dialog_item_iv_cancel).performClick();

        // Leaving a second time, with no visit open, shows the refusal from the server.
        tap(main, "Leave Model Home");
        until(main, () -> screen(main).contains("You have no open visit to this model home."));

        tap(main, "Ranch House Pool");
        // The pool opens as a place detail whose check-in button is a server action.
        until(main, () -> fullScreen(main) instanceof PADetailsFragment && full(main).contains("Check In Here"));
        tap(main, "Check In Here");
        until(main, () -> dialogText().contains("Thank you"));
        WebView thanks = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // The thanks dialog loads the server's message as HTML in its WebView.
        assertTrue(shadowOf(thanks).getLastLoadData().data.contains("You are checked in at Ranch House Pool."));
    }

    /** A gallery image opens the slider at that image. */
    @Test
    public void galleryImageOpensTheSliderAtIt() throws IOException {
        MainActivity main = feed("resident@ccranch.test");

        tap(main, "Ranch Gallery");
        until(main, () -> fullScreen(main) instanceof ImageGalleryFragment);
        // Opens the second image and then the first, so the slider position is shown to follow the
        // image and not default to 0.
        for (int position : new int[]{1, 0}) {
            RecyclerView grid = fullScreen(main).getView().findViewById(R.id.recycler_view);
            // The image's card is clicked directly through its view holder, as the grid is already
            // laid out.
            grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cv_image).performClick();
            until(main, () -> fullScreen(main) instanceof ImageSliderFragment);
            ViewPager pager = fullScreen(main).getView().findViewById(R.id.vpImageSlider);
            // The slider pages through the gallery's two images and starts at the one pressed.
            assertEquals(2, pager.getAdapter().getCount());
            assertEquals(position, pager.getCurrentItem());
            // Cancel returns to the gallery for the next round.
            fullScreen(main).getView().findViewById(R.id.iv_cancel).performClick();
            until(main, () -> fullScreen(main) instanceof ImageGalleryFragment);
        }
    }

    /** An event's detail shows its own buttons; its video plays full screen. */
    @Test
    public void eventDetailShowsItsButtonsAndPlaysItsVideo() throws IOException {
        MainActivity main = feed("resident@ccranch.test");

        tap(main, "Summer Concert");
        // The event detail is ready once "Concert Photos" shows in its full text.
        until(main, () -> fullScreen(main) instanceof EventDetailFragment && full(main).contains("Concert Photos"));
        String shown = full(main);
        // Each button name is passed as the message, so a failure tells which one is missing.
        for (String button : new String[]{"Reserve Seats", "Add to Calendar", "Directions"}) {
            assertTrue(button, shown.contains(button));
        }
        // An offer belonging to other content must not show among the event's buttons.
        assertFalse(shown.contains("Claim Offer"));

        // The play label comes from the app's string resource, so the test follows its wording.
        tap(main, main.getString(R.string.str_play_video));
        ActivityController<FullScreenVideoViewActivity> video = next(main, FullScreenVideoViewActivity.class);
        // The video screen gets the event's video url in its url extra.
        assertEquals("https://www.ccranch.test/media/ramblers-live.mp4", video.getIntent().getStringExtra("url"));
        // The close button finishes the full-screen video.
        video.get().findViewById(R.id.ivClose).performClick();
        assertTrue(video.get().isFinishing());
    }

    /**
     * An event listing shows the events with any of its flags (here community and dining); their
     * details show their own buttons: a family event's cancellation, the series' enrolment and
     * reminders.
     */
    @Test
    public void eventListingOpensEventsWithTheirButtons() throws IOException {
        // Adds the dining flag to Community Events, so its listing holds the events of either
        // flag.
        MainActivity main = feed("resident@ccranch.test", data -> {
            for (JsonElement button : data.getAsJsonArray("smart_buttons")) {
                if (button.getAsJsonObject().get("title").getAsString().equals("Community Events")) {
                    button.getAsJsonObject().getAsJsonArray("listing_flags").add("dining");
                }
            }
        });

        tap(main, "Community Events");
        // Free Latte Friday and Winemaker Dinner come from the dining flag and Sunrise Yoga from
        // community, so all three prove both flags count.
        until(main, () -> fullScreen(main) instanceof RecurringFragment && full(main).contains("Free Latte Friday"));
        assertTrue(full(main).contains("Sunrise Yoga") && full(main).contains("Winemaker Dinner"));

        tap(main, "Family Movie Night");
        // A single family event opens the event detail, with its cancellation button and no
        // enrolment.
        until(main, () -> fullScreen(main) instanceof EventDetailFragment && full(main).contains("Cancel Reservation"));
        assertFalse(full(main).contains("Enroll"));
        // Back returns to the listing so the series can be opened from it.
        main.onBackPressed();
        until(main, () -> fullScreen(main) instanceof RecurringFragment);

        tap(main, "Sunrise Yoga");
        // The series opens in the recurring detail, whose buttons are enrolment and reminders, not
        // cancellation.
        until(main, () -> fullScreen(main) instanceof RecurringDetailFragment && full(main).contains("No Reminder"));
        assertTrue(full(main).contains("Enroll") && full(main).contains("Remind Me"));
        assertFalse(full(main).contains("Cancel Reservation"));
    }

    /** A place listing shows its places; clubs and groups show the clubs the user belongs to. */
    @Test
    public void placeListingAndClubsAndGroups() throws IOException {
        MainActivity main = feed("resident@ccranch.test");

        tap(main, "Parks & Trails");
        // The place listing shows its own places, the trails and park, and not places of other
        // listings.
        until(main, () -> fullScreen(main) instanceof PAFragment && full(main).contains("North Trailhead"));
        assertTrue(full(main).contains("Cedar Creek Park"));
        assertFalse(full(main).contains("Fitness Center"));
        // Back closes the listing, so the next tap reaches the feed.
        main.onBackPressed();
        until(main, () -> fullScreen(main) == null);

        tap(main, "Clubs & Groups");
        until(main, () -> fullScreen(main) instanceof PAFragment && full(main).contains("Ranch Hiking Club"));
        // Only clubs the user belongs to are shown; the book club is one the user has not joined.
        assertFalse(full(main).contains("Creekside Book Club"));
    }
}
