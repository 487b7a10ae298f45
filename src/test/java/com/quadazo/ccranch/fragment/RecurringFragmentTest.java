package com.quadazo.ccranch.fragment;

import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.applikeysolutions.cosmocalendar.model.Day;
import com.google.gson.JsonParser;
import com.google.gson.JsonElement;
import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.adapter.DateListAdapter;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.Relationship;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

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

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Locale;

import stubserver.BackendServer;

/** Rita's event lists, their search and date filter, and the events' details and reservations, from the side menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class RecurringFragmentTest {

    /**
     * Every test must set this before stopServer runs, either by starting its own server or
     * through menu() or settingsOf().
     */
    private BackendServer server;
    private MainActivity main;
    private ActivityController<MainActivity> controller;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Only the first call starts the server, signs in and builds the activity. A test that already
     * started a server with changed data keeps it. Later calls reuse the same activity and only
     * open the side menu.
     */
    private void menu(String entry) throws IOException {
        if (main == null) {
            server = server != null ? server : Backend.start(data -> { });
            Backend.signIn("resident@ccranch.test", "ranch123");
            UserPreferences.getInstance().setFirstTime(false);
            Constants.user = User.NORMAL;
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            main = controller.get();
        }
        // The home button opens the side menu, so the entry can then be tapped in it.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        tap(entry);
    }

    /**
     * Null while nothing is shown over the feed.
     */
    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
    }

    /** The screen over the feed, and any dialog over it. */
    private String shown() {
        // Empty text when no fragment or view is on top yet, so shown() can be polled at any time.
        StringBuilder all = new StringBuilder(top() == null || top().getView() == null ? "" : texts(top().getView()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in ShadowDialog's list, so only those still showing count.
            if (dialog.isShowing()) {
                all.append(texts(dialog.getWindow().getDecorView()));
            }
        }
        return all.toString();
    }

    private void until(String text) {
        try {
            waitFor(() -> shown().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in:\n" + shown(), e);
        }
    }

    /** Waits for the app's message (a toast). */
    private void toasted(String message) {
        try {
            waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError("no toast " + message + ", last " + ShadowToast.getTextOfLatestToast() + " over:\n" + shown(), e);
        }
    }

    /** Taps the shown view with the text (or the row holding it), lists swiped along to it, on a dialog first. */
    private void tap(String text) {
        // A one-element array, because the lambda can only write through an effectively final
        // reference.
        View[] found = new View[1];
        try {
            waitFor(() -> {
                // Dialogs are searched first, so a label both in a dialog and on the screen under
                // it hits the dialog.
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog.isShowing() && (found[0] = find(dialog.getWindow().getDecorView(), text)) != null) {
                        return true;
                    }
                }
                return (found[0] = find(main.getWindow().getDecorView(), text)) != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError("nothing shows " + text + " in:\n" + shown(), e);
        }
        View view = found[0];
        // Climbs to the nearest ancestor with a click listener, so tapping a row's text clicks the
        // row. If none has one, the root view gets the click.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // A disabled target fails here rather than being clicked with no effect.
        assertTrue(text + " is disabled", view.isEnabled());
        view.performClick();
        waitFor(() -> true);
    }

    /**
     * Depth-first search for the first shown TextView whose whole text equals the text. A part
     * match does not count, and hidden views are skipped with their children.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (!(view instanceof ViewGroup) || !view.isShown()) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        // A RecyclerView steps through its adapter's items and a list through its count. Any other
        // group gets one pass. An empty list has zero rows and is not searched at all.
        int rows = view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null ? ((RecyclerView) view).getAdapter().getItemCount()
                : view instanceof AbsListView ? ((AbsListView) view).getCount() : 1;
        for (int row = 0; row < rows; row++) {
            if (view instanceof RecyclerView) {
                ((RecyclerView) view).scrollToPosition(row);
            } else if (view instanceof AbsListView) {
                ((AbsListView) view).setSelection(row);
            }
            // Measured and laid out again at its own size, then idled, so the scrolled-to row is
            // bound before its children are read. Single-pass groups skip this.
            if (rows > 1) {
                view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
                view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Children are searched after every step, so a row already on screen is found at the
            // first step.
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Taps the calendar's day that is the given number of days after the date, moving on a month where needed. */
    private void pickDay(String date, int days) throws Exception {
        // The date is parsed in Locale.US and moved in the default time zone. add() carries over
        // months and years, so 2024-12-30 plus 5 gives 2025-01-04.
        Calendar day = Calendar.getInstance();
        day.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        day.add(Calendar.DATE, days);
        // At most three months are looked at; a day further on fails the test.
        for (int month = 0; month < 3; month++) {
            View cell = cell(top().getView(), day);
            if (cell != null) {
                cell.performClick();
                return;
            }
            // Tapping this label moves the calendar on a month before the next look.
            tap("\u203A");
        }
        throw new AssertionError("no day " + day.getTime());
    }

    /**
     * Matches on year and day of year only, so the time of day in the Day's calendar does not
     * matter. A view tagged with another day ends the search in that branch.
     */
    private static View cell(View view, Calendar day) {
        if (view.getTag() instanceof Day) {
            Calendar shown = ((Day) view.getTag()).getCalendar();
            return shown.get(Calendar.YEAR) == day.get(Calendar.YEAR) && shown.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR) ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = cell(((ViewGroup) view).getChildAt(i), day);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Each events menu lists its own events; the header's search finds by name; the date filter narrows to a range. */
    @Test
    public void eventListsSearchAndDateRanges() throws Exception {
        // The filter reads the picked days in the device's current year (RecurringFragment.getDate): the
        // server's today is the device's, Dec 25 at the latest, so the concert's day and the five after it stay in this year.
        LocalDate today = LocalDate.now();
        // The day of year is capped at lengthOfYear - 6. In a 365-day year, day 365 becomes 359,
        // and 359 + 5 = 364 is still in the year.
        LocalDate latest = today.withDayOfYear(Math.min(today.getDayOfYear(), today.lengthOfYear() - 6));
        server = Backend.start(data -> data.getAsJsonObject("community").addProperty("today", latest.toString()));
        // Each row holds the menu entry, a title that must show and a title that must not.
        String[][] lists = {{"Programming", "Watercolor Workshop", "Taco Tuesday"}, {"Upcoming Events", "Free Latte Friday", "Summer Concert on the Lawn"},
                {"Fitness", "Sunrise Yoga", "Watercolor Workshop"}, {"Weekly Programming", "Sunrise Yoga", "Taco Tuesday"},
                {"Dining Nights", "Winemaker Dinner", "Sunrise Yoga"}, {"Community Calendar", "Hiking Club: Ridge Loop", "Pool closed for maintenance tomorrow morning"}};
        for (String[] list : lists) {
            menu(list[0]);
            // Waits for a title that should be there first, so the absence check is not made on a
            // list still loading.
            until(list[1]);
            assertTrue(top() instanceof RecurringFragment);
            assertFalse(list[0], shown().contains(list[2]));
        }

        // Keyword search from the header: a hit, a miss, and an empty query (the whole list again).
        String[] queries = {"concert", "zumba", ""};
        for (String query : queries) {
            // The search screen replaces the list; its field is read only once it is on top.
            top().getView().findViewById(R.id.menu_community_search).performClick();
            waitFor(() -> top() instanceof SearchEventFragment);
            ((TextView) top().getView().findViewById(R.id.search_event_edt_search)).setText(query);
            tap(main.getString(R.string.str_search));
            // This label is back once the search results are shown.
            until("Filter Date Range");
            // The concert is found for every query but the miss; Family Movie Night only when the
            // query is empty.
            assertEquals(query, !query.equals("zumba"), shown().contains("Summer Concert on the Lawn"));
            assertEquals(query, query.isEmpty(), shown().contains("Family Movie Night"));
        }

        // Two ranges, around the concert's day (the server's dates); a search without dates is refused.
        String concert = ApiClient.getClient().create(ApiInterface.class).getSingleEventDetails(206).execute().body().events.date;
        tap("Filter Date Range");
        // Search with no day picked must be refused with the toast.
        tap("Search");
        toasted(main.getString(R.string.str_select_date_range));
        // The first pick is the range's start and the second its end, here the concert's day and
        // the next.
        pickDay(concert, 0);
        pickDay(concert, 1);
        tap("Search");
        until("Reset Date Range Filter");
        assertTrue(shown().contains("Summer Concert on the Lawn") && shown().contains("Family Movie Night"));
        assertFalse(shown().contains("Harvest Festival") || shown().contains("Hiking Club: Ridge Loop"));

        tap("Reset Date Range Filter");
        until("Harvest Festival");
        tap("Filter Date Range");
        // A range from two to five days after, which leaves the concert's day out.
        pickDay(concert, 2);
        pickDay(concert, 5);
        tap("Search");
        until("Reset Date Range Filter");
        assertTrue(shown().contains("Harvest Festival") && shown().contains("Hiking Club: Ridge Loop"));
        assertFalse(shown().contains("Summer Concert on the Lawn"));

        // The screen recreated (a rotation) keeps the filter; its reset brings the whole list back.
        controller.recreate();
        // recreate() makes a new activity; without this, the taps would go to the destroyed one.
        main = controller.get();
        tap("Reset Date Range Filter");
        until("Summer Concert on the Lawn");
    }
    /**
     * The paid series' Reserve for two: the ticket screen (left by back once), the confirmation
     * and the payment dialog with Rita's card; the side menu then opens another screen.
     */
    @Test
    public void reserveADateForTwoAndPayThenTheSideMenu() throws Exception {
        // Two places left on each date.
        server = Backend.start(data -> {
            // Only event 202 is capped at two places.
            for (JsonElement event : data.getAsJsonArray("events")) {
                if (event.getAsJsonObject().get("id").getAsInt() == 202) {
                    event.getAsJsonObject().addProperty("max_spots", 2);
                }
            }
        });
        menu("Programming");
        tap("Watercolor Workshop");
        until(main.getString(R.string.enrollment_requirec));
        tap(main.getString(R.string.str_reserve));
        until("Select your tickets");
        // Back from the ticket screen; the same Reserve must open it again.
        main.onBackPressed();
        tap(main.getString(R.string.str_reserve));
        until("Select your tickets");
        // The adult ticket (the default) taken away stays away when its row is bound again; a third ticket is refused.
        RecyclerView tickets = top().getView().findViewById(R.id.recurring_reserve_recycler);
        RecyclerView.ViewHolder adult = tickets.findViewHolderForAdapterPosition(0);
        adult.itemView.findViewById(R.id.imgMinus).performClick();
        // Binding the same holder again, as a row scrolled back into view is; the count must
        // survive it.
        tickets.getAdapter().bindViewHolder(adult, 0);
        adult.itemView.findViewById(R.id.imgPlus).performClick();
        adult.itemView.findViewById(R.id.imgPlus).performClick();
        tap("Continue");
        tap("Confirm");
        until("visa 1111");
        assertTrue(shown().contains("$40.00"));
        // Under the payment dialog the confirmation still lists the tickets when laid out again.
        RecyclerView confirmed = top().getView().findViewById(R.id.confirm_event_recycler);
        // Laid out again with the payment dialog over it; its rows must still be bound.
        confirmed.requestLayout();
        confirmed.measure(View.MeasureSpec.makeMeasureSpec(confirmed.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(confirmed.getHeight(), View.MeasureSpec.EXACTLY));
        confirmed.layout(confirmed.getLeft(), confirmed.getTop(), confirmed.getRight(), confirmed.getBottom());
        assertTrue(texts(confirmed), texts(confirmed).contains("Adult"));
        tap("Reserve");
        toasted(main.getString(R.string.event_confirm_message));
        assertTrue(top() instanceof RecurringDetailFragment);

        // Same activity as before; only the side menu is opened again.
        menu("Clubs");
        until("Ranch Hiking Club");
        assertTrue(top() instanceof PAFragment);
    }

    /**
     * An event's own buttons: the offer claimed from Upcoming Events, directions, the calendar
     * and the full concert's waitlist for two.
     */
    @Test
    public void eventButtonsClaimWaitlistCalendarAndDirections() throws Exception {
        menu("Upcoming Events");
        // As the map's info window of a place with the map feature leaves it (the map does not run here).
        UserPreferences.getInstance().setShowDirectionsButton(true);
        tap("Free Latte Friday");
        tap("Claim Offer");
        toasted("Thank you for claiming this offer");
        tap("Directions");
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().startsWith("geo:39.6"));

        menu("Community Calendar");
        tap("Summer Concert on the Lawn");
        tap("Add to Calendar");
        Intent calendar = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Summer Concert on the Lawn", calendar.getStringExtra(CalendarContract.Events.TITLE));
        tap("Reserve Seats");
        until("Select your tickets");
        top().getView().findViewById(R.id.imgPlus).performClick();
        tap("Continue");
        tap("Confirm");
        until("added to the waitlist");
    }

    /** A series' dates: Rita's booked yoga date cancelled, another reserved; enrolment and a reminder set and removed. */
    @Test
    public void recurringDatesReminderAndEnrolment() throws Exception {
        menu("Fitness");
        tap("Sunrise Yoga");
        until(main.getString(R.string.str_cancel));
        tap(main.getString(R.string.str_cancel));
        toasted(main.getString(R.string.event_cancel_message));
        tap(main.getString(R.string.str_reserve));
        tap("Continue");
        tap("Confirm");
        toasted(main.getString(R.string.event_confirm_message));

        tap("Remind Me");
        toasted(main.getString(R.string.str_reminder_set_message));
        tap("No Reminder");
        toasted(main.getString(R.string.str_reminder_removed_message));
        tap("Enroll");
        toasted(main.getString(R.string.str_enrolled_message));
    }

    /**
     * Replies that arrive after the screen was recreated (a rotation) while waiting: a yoga date's
     * reservation and Family Movie Night's for Leo, both kept.
     */
    @Test
    public void reservationsAnsweredAfterTheScreenWasRecreated() throws Exception {
        menu("Fitness");
        tap("Sunrise Yoga");
        tap(main.getString(R.string.str_reserve));
        tap("Continue");
        confirmAndRecreate();

        menu("Community Calendar");
        tap("Family Movie Night");
        tap("Cancel Reservation");
        toasted(main.getString(R.string.event_cancel_message));
        // Waits for the event to reload as not reserved, so the next tap on the same button
        // reserves.
        waitFor(() -> !((EventDetailFragment) top()).event.relationship.getIsReserved());
        tap("Cancel Reservation");
        tap("Select");
        confirmAndRecreate();
        // Read from the server, so the reply handled by the new screen must have been saved there.
        assertTrue(ApiClient.getClient().create(ApiInterface.class).getSingleEventDetails(207).execute().body().events.relationship.getIsReserved());
    }

    /** Taps Confirm, recreates the screen before the reply arrives, then lets the reply in. */
    private void confirmAndRecreate() throws InterruptedException {
        // No waiting here: Confirm must already be shown, or find() returns null and the loop
        // fails.
        View confirm = find(main.getWindow().getDecorView(), "Confirm");
        while (!confirm.hasOnClickListeners()) {
            confirm = (View) confirm.getParent();
        }
        confirm.performClick();
        // Recreated right after the click, so the reply reaches the new activity.
        controller.recreate();
        main = controller.get();
        // A hundred rounds of 10 ms each, about a second, for the reply to come in from the
        // network and its callback to run.
        for (int i = 0; i < 100; i++) {
            waitFor(() -> true);
            Thread.sleep(10);
        }
    }

    /**
     * Family Movie Night full (Ben holds its two spots): Leo's reservation goes on the waitlist and
     * every screen of the reservation is closed, back to the feed.
     */
    @Test
    public void familyMovieNightFullPutsLeoOnTheWaitlist() throws Exception {
        server = Backend.start(data -> {
            // The seventh event in the data is capped at two places. The added reservation for
            // event 207 by user 2 takes both.
            data.getAsJsonArray("events").get(6).getAsJsonObject().addProperty("max_spots", 2);
            data.getAsJsonArray("event_reservations").add(JsonParser.parseString(
                    "{\"id\": 1004, \"target_id\": \"207\", \"event_id\": 207, \"user_id\": 2, \"guest_ids\": [], \"spots\": {\"Adult\": 2}, \"status\": \"reserved\"}"));
        });
        menu("Community Calendar");
        tap("Family Movie Night");
        tap("Cancel Reservation");
        toasted(main.getString(R.string.event_cancel_message));
        waitFor(() -> !((EventDetailFragment) top()).event.relationship.getIsReserved());
        tap("Cancel Reservation");
        tap("Select");
        tap("Confirm");
        until("added to the waitlist");
        // An empty back stack and nothing on top mean every reservation screen was closed.
        waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(null, top());
    }

    /** Family Movie Night: Rita's booking cancelled, then booked again for Leo; nobody picked is refused. */
    @Test
    public void familyMovieNightForLeo() throws Exception {
        menu("Community Calendar");
        tap("Family Movie Night");
        tap("Cancel Reservation");
        toasted(main.getString(R.string.event_cancel_message));
        // The page reloads the event; the same button then reserves.
        waitFor(() -> !((EventDetailFragment) top()).event.relationship.getIsReserved());
        tap("Cancel Reservation");
        until("Leo Alvarez");
        tap("Confirm");
        // Confirm with nobody picked is refused.
        toasted(main.getString(R.string.select_family_message));
        tap("Select");
        // Leo's row made anew, as after scrolling away and back, shows him selected.
        RecyclerView members = top().getView().findViewById(R.id.confirm_event_recycler);
        // A fresh holder, so the selected look can only come from the adapter's data, not the old
        // view.
        RecyclerView.ViewHolder leo = members.getAdapter().createViewHolder(members, members.getAdapter().getItemViewType(0));
        members.getAdapter().bindViewHolder(leo, 0);
        assertEquals(R.drawable.bg_corner_radius_four_side_green, shadowOf(leo.itemView.findViewById(R.id.select_name).getBackground()).getCreatedFromResId());
        tap("Confirm");
        toasted(main.getString(R.string.event_confirm_message));
    }

    /**
     * Sunrise Yoga's row of Rita's booked date (Cancel), recycled for another date whose statuses or
     * relationship the server left out: it shows that date's button; for an event without a
     * relationship, none.
     */
    @Test
    public void recycledDateRowWithoutStatusesOrRelationship() throws Exception {
        menu("Fitness");
        tap("Sunrise Yoga");
        until(main.getString(R.string.str_cancel));
        Event event = ((EventDetailFragment) top()).event;
        ListView list = top().getView().findViewById(R.id.recurring_detail_lv_dates);
        DateListAdapter dates = (DateListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Assumes exactly one of the first two dates is reserved. booked is its index and 1 -
        // booked the other's.
        int booked = dates.getItem(0).getRelationship().getIsReserved() ? 0 : 1;
        Event.Occurrence other = dates.getItem(1 - booked);
        // A null convertView makes a new row. Later calls pass this same row back, as a list
        // recycling it would.
        View row = dates.getView(booked, null, list);
        TextView button = row.findViewById(R.id.row_tv_reserve);
        assertEquals(main.getString(R.string.str_cancel), button.getText().toString());

        Relationship relationship = other.getRelationship();
        // With no relationship on the other date, its row shows Reserve.
        other.setRelationship(null);
        dates.getView(1 - booked, row, list);
        assertEquals(main.getString(R.string.str_reserve), button.getText().toString());
        other.setRelationship(relationship);
        // Bound back to the booked date first, so each case starts from a row showing Cancel.
        dates.getView(booked, row, list);
        // No status on the event and an active one on the date gives Reserve.
        event.relationship.subscriptionStatus = null;
        relationship.subscriptionStatus = "active";
        dates.getView(1 - booked, row, list);
        assertEquals(main.getString(R.string.str_reserve), button.getText().toString());
        // A pending event and no status on the date gives the enrolment label.
        event.relationship.subscriptionStatus = "pending";
        relationship.subscriptionStatus = null;
        dates.getView(1 - booked, row, list);
        assertEquals(main.getString(R.string.enrollment_requirec), button.getText().toString());

        // With no relationship on the event, the button is hidden.
        event.relationship = null;
        dates.getView(1 - booked, row, list);
        assertEquals(View.GONE, button.getVisibility());
    }
}
