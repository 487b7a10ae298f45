/*
 * Drives the booking calendar end to end in Robolectric against a stub backend. Each test calls
 * feed, which starts the server with edited seed data, signs Rita in and waits for the feed to
 * load. The test then taps through calendar, slot, options, confirm and payment, and checks
 * toasts, screen text and what the server stores. The day helper finds a calendar cell by stepping
 * the month arrows and scanning again, using fromToday to build the dates. The server field is
 * shared with the @After method, which stops it and resets a static SmartButtonEventHandler flag.
 */
package com.quadazo.ccranch.fragment;

import static com.quadazo.ccranch.Backend.dialogText;
import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.first;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.full;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.fullScreen;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.tap;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.view.CalendarView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;
import com.quadazo.ccranch.utils.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import stubserver.BackendServer;

/** Rita books the pool and a personal trainer through the booking calendar, and cancels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CalenderFragmentSingleTest {

    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
        // The flag is static and lives on into the next test run in the same JVM, so it is set
        // back to true after every test.
        SmartButtonEventHandler.isSmartButtonPressed = true;
    }

    private MainActivity feed() throws IOException {
        return feed(pool -> { });
    }

    /**
     * Rita's feed, the community in this machine's time zone so that the app's days are the
     * server's; two neighbours hold every pool slot two days from now; the pool costs 500.5
     * cents, then is changed as the test asks.
     */
    private MainActivity feed(Consumer<JsonObject> pool) throws IOException {
        // Backend.start hands the seed data to this lambda before serving it, so every edit below
        // shapes what the app loads.
        server = Backend.start(data -> {
            data.getAsJsonObject("community").addProperty("time_zone", TimeZone.getDefault().getID());
            // The price is set before the test's consumer runs, so a consumer can still override
            // it or add fields such as an empty options list.
            data.getAsJsonArray("places").get(0).getAsJsonObject().addProperty("reservation_price", "500.5");
            pool.accept(data.getAsJsonArray("places").get(0).getAsJsonObject());
            // Hours 8 to 19 give 12 slots, and users 3 and 6 take each one, so 24 approved
            // reservations fill place 101 two days ahead. For example, hour 9 becomes "09:00"
            // through %02d; the first test expects that day's cell to be disabled.
            for (int hour = 8; hour < 20; hour++) {
                for (int user : new int[]{3, 6}) {
                    data.getAsJsonArray("place_reservations").add(JsonParser.parseString(String.format("{\"place_id\": 101, \"user_id\": %d,"
                            + " \"day_offset\": 2, \"time\": \"%02d:00\", \"service_id\": \"\", \"state\": \"approved\"}", user, hour)));
                }
            }
        });
        // Session, first-time flag and user type are all set before the activity is built below.
        Backend.signIn("resident@ccranch.test", "ranch123");
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pool's button text appearing in the decor view marks the feed as loaded; every test
        // starts by tapping it or going through the menu.
        until(main, () -> texts(main.getWindow().getDecorView()).contains("Reserve the Pool"));
        return main;
    }

    /** The calendar's cell of the given day, moving to its month with the arrows. */
    private static TextView day(MainActivity main, Calendar wanted) {
        // Looks up the calendar inside the current full-screen fragment, so the caller must
        // already be on the calendar screen.
        CalendarView calendar = first(fullScreen(main).getView(), CalendarView.class);
        Calendar shown = null;
        // Rows from index 2 on hold the week rows; row 0 holds the month arrows used below. Only
        // cells tagged with a Day are compared, and only by day of the year, and shown ends as the
        // last Day cell scanned.
        for (int row = 2; row < calendar.getChildCount(); row++) {
            ViewGroup week = (ViewGroup) calendar.getChildAt(row);
            for (int i = 0; i < week.getChildCount(); i++) {
                if (week.getChildAt(i).getTag() instanceof Day) {
                    shown = ((Day) week.getChildAt(i).getTag()).getCalendar();
                    if (shown.get(Calendar.DAY_OF_YEAR) == wanted.get(Calendar.DAY_OF_YEAR)) {
                        return (TextView) week.getChildAt(i);
                    }
                }
            }
        }
        ((ViewGroup) calendar.getChildAt(0)).getChildAt(wanted.after(shown) ? 2 : 0).performClick();
        // Lets queued UI work run so the new month's cells exist before the recursive scan.
        waitFor(() -> true);
        // Repeats, one month per call, until the scan finds the cell and returns it.
        return day(main, wanted);
    }

    /**
     * Adds days to the current local date and time, rolling over month and year ends: the 31st
     * plus 1 is the 1st of the next month.
     */
    private static Calendar fromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    /**
     * "Reserve the Pool": the booked-out day is greyed; tomorrow's slots show Rita's lane to
     * cancel; 9:00 with the options (no second towel) and Rita's card is booked at the total
     * rounded to the cent, shows in the slots and carries its options; her 10:00 lane is cancelled.
     */
    @Test
    public void poolIsBookedWithOptionsAndPaidAndALaneCancelled() throws IOException {
        MainActivity main = feed();

        tap(main, "Reserve the Pool");
        // The day two ahead is disabled because the 24 seeded reservations hold all its slots.
        until(main, () -> fullScreen(main) instanceof CalenderFragmentSingle && !day(main, fromToday(2)).isEnabled());
        assertTrue(day(main, fromToday(1)).isEnabled());
        day(main, fromToday(1)).performClick();
        until(main, () -> full(main).contains("Reserve 9:00 AM - 10:00 AM"));
        // A Cancel button on tomorrow's 10:00 slot shows that the seed already holds a reservation
        // of Rita's at that hour, which the test cancels later.
        assertTrue(full(main).contains("Cancel 10:00 AM - 11:00 AM"));

        tap(main, "Reserve 9:00 AM - 10:00 AM");
        until(main, () -> fullScreen(main) instanceof ParkReserveFragment && full(main).contains("Extra swimmer"));
        String options = full(main);
        // The whole screen text is passed as the message, so a failure shows what the options
        // screen did show.
        assertTrue(options, options.contains("Lane") && options.contains("Towel"));
        RecyclerView rows = fullScreen(main).getView().findViewById(R.id.park_reserve_recycler);
        // Presses the plus of the row at adapter position 2 once more, which must be refused with
        // the maximum-reached toast.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imgPlus).performClick();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.str_max_res_reached)));
        tap(main, "Continue");
        until(main, () -> fullScreen(main) instanceof ParkConfirmFragment);
        tap(main, "Confirm");
        until(main, () -> dialogText().contains("visa 1111"));
        // The 500.5-cent base plus the chosen options is expected to show as $9.01, a total
        // rounded to the cent.
        assertTrue(dialogText(), dialogText().contains("$9.01"));
        tap(main, "Reserve");
        // Waits until the latest toast is the approved text, then for the return to the calendar,
        // before going on.
        until(main, () -> main.getString(R.string.reservationApproved).equals(ShadowToast.getTextOfLatestToast()));
        until(main, () -> fullScreen(main) instanceof CalenderFragmentSingle);

        day(main, fromToday(1)).performClick();
        until(main, () -> full(main).contains("Cancel 9:00 AM - 10:00 AM"));
        // Reads place 101 straight from the stub server, so the checks below see stored data
        // rather than the app's screen.
        String place = ApiClient.getClient().create(ApiInterface.class).getSingleParkDetails(101).execute().body().toString();
        // The stored reservation must hold the 09:00 time and the options map of one extra swimmer
        // and one towel.
        assertTrue(place, place.contains("\"time\":\"09:00\"") && place.contains("{\"Extra swimmer\":1,\"Towel\":1}"));
        tap(main, "Cancel 10:00 AM - 11:00 AM");
        until(main, () -> full(main).contains("Reserve 10:00 AM - 11:00 AM"));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.reservationCanceled)));

        // Back on the feed, pulled down: its events list the 9:00 lane and no longer the 10:00 one.
        main.onBackPressed();
        // No full-screen fragment left means the back press returned to the feed.
        until(main, () -> fullScreen(main) == null);
        ((MyRanchLifeFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_container)).onRefresh();
        // Locale.US gives English names matching the app's text, e.g. "Tuesday, Mar 05" for "EEEE,
        // MMM dd".
        String tomorrow = new SimpleDateFormat("EEEE, MMM dd", Locale.US).format(fromToday(1).getTime());
        // (?s) lets .* run across the line breaks in the joined texts, and \s+ allows any spacing
        // between the date and the time range.
        until(main, () -> texts(main.getWindow().getDecorView()).matches("(?s).*" + tomorrow + "\\s+9:00 AM - 10:00 AM.*"));
        assertFalse(texts(main.getWindow().getDecorView()).matches("(?s).*" + tomorrow + "\\s+10:00 AM - 11:00 AM.*"));
    }

    /** The pool without options: its price is paid at once, rounded to the cent. */
    @Test
    public void poolWithoutOptionsIsPaidRoundedToTheCent() throws IOException {
        // An empty options array makes the slot's Reserve go straight to the payment dialog, with
        // no options or confirm screen.
        MainActivity main = feed(pool -> pool.add("reservation_options", new JsonArray()));

        tap(main, "Reserve the Pool");
        until(main, () -> fullScreen(main) instanceof CalenderFragmentSingle);
        day(main, fromToday(1)).performClick();
        until(main, () -> full(main).contains("Reserve 9:00 AM - 10:00 AM"));
        tap(main, "Reserve 9:00 AM - 10:00 AM");
        until(main, () -> dialogText().contains("visa 1111"));
        // 500.5 cents is $5.005, and the dialog must show it rounded to $5.01.
        assertTrue(dialogText(), dialogText().contains("$5.01"));
    }

    /**
     * The Fitness Center's Personal Training from its page: weekends greyed, a weekday's hour
     * paid with Rita's card waits for approval, and that request is withdrawn.
     */
    @Test
    public void personalTrainingWaitsForApprovalAndIsWithdrawn() throws IOException {
        MainActivity main = feed();
        // Selecting the home item opens the dialog that lists "Parks & Amenities".
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        until(main, () -> dialogText().contains("Parks & Amenities"));
        tap(main, "Parks & Amenities");
        until(main, () -> fullScreen(main) instanceof PAFragment && full(main).contains("Fitness Center"));
        tap(main, "Fitness Center");
        until(main, () -> fullScreen(main) instanceof PADetailsFragment && full(main).contains("Personal Training"));
        tap(main, "Select");
        until(main, () -> fullScreen(main) instanceof CalenderFragmentSingle);

        Calendar weekday = fromToday(1);
        // Moves forward past a weekend: if tomorrow is Saturday, the loop stops at Monday.
        while (weekday.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || weekday.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            weekday.add(Calendar.DAY_OF_MONTH, 1);
        }
        Calendar saturday = fromToday(1);
        // Days to the next Saturday, counting tomorrow itself: for tomorrow a Wednesday (4), (7 -
        // 4 + 7) % 7 = 3, and for tomorrow a Saturday the result is 0.
        saturday.add(Calendar.DAY_OF_MONTH, (Calendar.SATURDAY - saturday.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        assertFalse(day(main, saturday).isEnabled());
        day(main, weekday).performClick();
        until(main, () -> full(main).contains("Reserve 6:00 AM - 7:00 AM"));

        tap(main, "Reserve 6:00 AM - 7:00 AM");
        until(main, () -> dialogText().contains("visa 1111"));
        // Personal training costs $45.00 in the seed, and the dialog shows Rita's card before she
        // pays.
        assertTrue(dialogText(), dialogText().contains("$45.00"));
        tap(main, "Reserve");
        // This toast differs from the pool's approved toast; per the test's description it is the
        // one for a request that waits for approval.
        until(main, () -> main.getString(R.string.reservationPlaceSucess).equals(ShadowToast.getTextOfLatestToast()));
        // A pending request still turns its slot into a Cancel button, which withdraws it again.
        until(main, () -> full(main).contains("Cancel 6:00 AM - 7:00 AM"));
        tap(main, "Cancel 6:00 AM - 7:00 AM");
        until(main, () -> full(main).contains("Reserve 6:00 AM - 7:00 AM"));
    }
}
