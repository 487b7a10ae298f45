package com.quadazo.ccranch.fragment;

import static com.quadazo.ccranch.Backend.texts;
import static com.quadazo.ccranch.Backend.waitFor;
import static com.quadazo.ccranch.fragment.ChatFragmentTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.CustomMenuButtonAdapter;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.dialog.CustomMenuDialog;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import stubserver.BackendServer;

/** A neighbour's screen, reached from the side menu's Neighbors and a Users button, and its User buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class NeighborDetailFragmentTest {

    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
    }

    @Test
    public void benTextsTheBoardFromABoardMembersScreen() throws IOException {
        server = Backend.start(data -> { });
        Backend.signIn("resident2@ccranch.test", "ranch123");
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomMenuDialog && ShadowDialog.getLatestDialog().isShowing());
        CustomMenuDialog menu = (CustomMenuDialog) ShadowDialog.getLatestDialog();
        ((CustomMenuButtonAdapter.MyViewHolder) menu.customMenuRecycler.findViewHolderForAdapterPosition(1)).firstMenuItem.performClick();
        waitFor(() -> screen(main) instanceof FollowingFragment
                && ((RecyclerView) screen(main).getView().findViewById(R.id.rvSmartbutton)).getAdapter().getItemCount() > 2);

        tapRow(screen(main).getView().findViewById(R.id.rvSmartbutton), "Board Members");
        waitFor(() -> screen(main) instanceof NeighbourSmartButtonFragment);
        ListView members = screen(main).getView().findViewById(R.id.fragment_following_listview);
        waitFor(() -> members.getChildCount() > 0);
        assertEquals(1, members.getAdapter().getCount());
        View rita = members.getChildAt(0);
        assertFalse(texts(rita).contains("Ben Carter"));
        rita.findViewById(R.id.list_item).performClick();
        waitFor(() -> screen(main) instanceof NeighborDetailFragment
                && ((RecyclerView) screen(main).getView().findViewById(R.id.rvSmartbutton)).getAdapter().getItemCount() > 1);
        assertTrue(texts(screen(main).getView()).contains("Alvarez\n"));

        tapRow(screen(main).getView().findViewById(R.id.rvSmartbutton), "Text the Board");
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:970-555-0110", sms.getDataString());
    }
}
