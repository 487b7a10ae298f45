/*
 * Robolectric tests of the neighbours list, each run against a stub backend that the test starts
 * and stopServer stops. Each test signs in, clears the first-time flag, builds MainActivity, opens
 * the side menu through the home item, picks Neighbors, and waits for FollowingFragment to take
 * the full screen. From there, the test drives the search field, filter buttons and follow
 * switches, and polls the list's rows until they match. The row helpers read only the children the
 * ListView has laid out, so on a shorter screen rows below the bottom would not be counted.
 */
package com.quadazo.ccranch.fragment;

import static com.quadazo.ccranch.Backend.dialogText;
import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.fullScreen;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.tap;
import static com.quadazo.ccranch.utils.SmartButtonEventHandlerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.utils.Constants;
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

import stubserver.BackendServer;

/** The neighbours screen from the side menu: its list, search, filters, follow and a neighbour's details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class FollowingFragmentTest {

    /**
     * Assigned by each test when it starts the stub backend, so that stopServer can shut it down
     * after the test.
     */
    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** The names in the list's rows, one a line, as they are laid out. */
    private static String rows(ListView list) {
        // Reads only the list's current children in screen order; with no children the result is
        // the empty string, which the "zz" search waits for.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // texts ends each text with a newline, so two rows give "Grace Kim\nLeo Alvarez\n" and
            // compare directly with the expected strings.
            names.append(texts(list.getChildAt(i).findViewById(R.id.row_following_user_tv_name)));
        }
        return names.toString();
    }

    private static View row(ListView list, String name) {
        // Takes the first laid-out row whose name reads exactly name plus newline, so "Leo" alone
        // would not match "Leo Alvarez".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i).findViewById(R.id.row_following_user_tv_name)).equals(name + "\n")) {
                return list.getChildAt(i);
            }
        }
        // Fails with the names it did see, so a missing row shows the whole list in the message.
        throw new AssertionError("no row " + name + " in\n" + rows(list));
    }

    @Test
    public void ritaSearchesFiltersFollowsAndOpensBen() throws IOException {
        // An empty change leaves the backend's seed data as it is.
        server = Backend.start(data -> { });
        Backend.signIn("resident@ccranch.test", "ranch123");
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the home item opens the side menu; until then polls until a dialog's text
        // shows Neighbors.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        until(main, () -> dialogText().contains("Neighbors"));
        tap(main, "Neighbors");
        until(main, () -> fullScreen(main) instanceof FollowingFragment);
        ListView list = main.findViewById(R.id.fragment_following_listview);
        EditText search = main.findViewById(R.id.open_now_nearby);
        // The unfiltered order, which each emptied search must bring back exactly.
        String all = "Ben Carter\nNora Patel\nSam Hollis\nLeo Alvarez\nGrace Kim\n";
        until(main, () -> rows(list).equals(all));

        // Mixed case "gR" still matches Grace Kim and nobody else, so the search ignores case.
        search.setText("gR");
        until(main, () -> rows(list).equals("Grace Kim\n"));
        search.setText("zz");
        until(main, () -> rows(list).isEmpty());
        // A search with no match also raises this toast.
        assertEquals("No neighbor found with this name.", ShadowToast.getTextOfLatestToast());
        search.setText("");
        until(main, () -> rows(list).equals(all));
        // Found by name, Nora, whom Rita does not follow, has her own row, not the followed Ben's.
        search.setText("nora");
        until(main, () -> rows(list).equals("Nora Patel\n"));
        // Nora's row reads Follow, so the row bound for the search carries her own follow state.
        assertEquals("Follow", texts(row(list, "Nora Patel").findViewById(R.id.follower_user)).trim());
        search.setText("");
        until(main, () -> rows(list).equals(all));

        // Each filter after the search has been used: no row twice.
        tap(main, "Members You Are Following");
        until(main, () -> rows(list).equals("Ben Carter\nGrace Kim\n"));
        tap(main, "Members Following You");
        // Nora appears here but not under the following filter: she follows Rita while Rita does
        // not follow her.
        until(main, () -> rows(list).equals("Ben Carter\nNora Patel\nLeo Alvarez\n"));
        tap(main, "Ranch Hiking Club - Members");
        until(main, () -> rows(list).equals("Leo Alvarez\n"));

        // Follow Leo, then unfollow him: the server's list of whom Rita follows changes each time.
        row(list, "Leo Alvarez").findViewById(R.id.follower_user).performClick();
        // until polls, because the toast appears only after the click's work completes.
        until(main, () -> "You are now following this neighbor.".equals(ShadowToast.getTextOfLatestToast()));
        // Shown again (a search binds the row anew), Leo is followed.
        search.setText("leo");
        until(main, () -> rows(list).equals("Leo Alvarez\n"));
        SwitchCompat leo = row(list, "Leo Alvarez").findViewById(R.id.follower_user);
        // A followed row must be both checked and labelled Following; either one alone fails.
        assertTrue(leo.isChecked() && leo.getText().toString().equals("Following"));
        search.setText("");
        tap(main, "Members You Are Following");
        // Leo now appears after the two neighbours Rita already followed.
        until(main, () -> rows(list).equals("Ben Carter\nGrace Kim\nLeo Alvarez\n"));
        row(list, "Leo Alvarez").findViewById(R.id.follower_user).performClick();
        until(main, () -> "You are no longer following this neighbor.".equals(ShadowToast.getTextOfLatestToast()));
        tap(main, "Members You Are Following");
        // Tapping the filter again reloads it, which shows that the unfollow reached the list.
        until(main, () -> rows(list).equals("Ben Carter\nGrace Kim\n"));

        // Ben hides his phone and address.
        tap(main, "Ben Carter");
        // Also waits for the Unfollow button, because the details fill in after the fragment is
        // shown; that label shows Ben is followed.
        until(main, () -> fullScreen(main) instanceof NeighborDetailFragment && texts(fullScreen(main).getView()).contains("Unfollow Neighbor"));
        View detail = fullScreen(main).getView();
        // The message is the whole screen's text, so a failure shows what was drawn.
        assertTrue(texts(detail), texts(detail).contains("Ben\n") && texts(detail).contains("resident2@ccranch.test"));
        // Passes only if neither the phone nor the address view is shown.
        assertFalse(detail.findViewById(R.id.txtPhone).isShown() || detail.findViewById(R.id.txtAddress).isShown());
    }

    /** Owen, left out of the directory, follows Rita: his page, from her followers, has a follow button without a title that does nothing. */
    @Test
    public void privateFollowersUntitledButtonDoesNothing() throws IOException {
        // Before the server starts, user 7 gets user 1 in following_ids, so user 7 appears among
        // the signed-in user's followers.
        server = Backend.start(data -> {
            for (JsonElement user : data.getAsJsonArray("users")) {
                if (user.getAsJsonObject().get("id").getAsInt() == 7) {
                    user.getAsJsonObject().getAsJsonArray("following_ids").add(1);
                }
            }
        });
        Backend.signIn("resident@ccranch.test", "ranch123");
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        until(main, () -> dialogText().contains("Neighbors"));
        tap(main, "Neighbors");
        until(main, () -> fullScreen(main) instanceof FollowingFragment);
        tap(main, "Members Following You");
        // contains is enough here, since only Owen's presence matters.
        until(main, () -> rows(main.findViewById(R.id.fragment_following_listview)).contains("Owen Brooks"));
        tap(main, "Owen Brooks");
        until(main, () -> fullScreen(main) instanceof NeighborDetailFragment && texts(fullScreen(main).getView()).contains("Brooks"));
        RecyclerView buttons = fullScreen(main).getView().findViewById(R.id.rvSmartbutton);
        // The details' buttons arrive after the page shows, so the test waits for at least one
        // child.
        until(main, () -> buttons.getChildCount() > 0);
        // The click goes to the title view of the first button.
        buttons.getChildAt(0).findViewById(R.id.txtTitle).performClick();
        waitFor(() -> true);
        // Still the details screen: the click opened nothing.
        assertTrue(fullScreen(main) instanceof NeighborDetailFragment);
    }
}
