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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quadazo.ccranch.Backend;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FullScreenVideoViewActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.UserPreferences;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

/** Smart buttons pressed as a user presses them, from the feed and the screens they open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SmartButtonEventHandlerTest {

    private BackendServer server;

    @After
    public void stopServer() {
        server.stop();
        // The guards are statics of the process; the next test starts with them as a new process does.
        SmartButtonEventHandler.isSmartButtonPressed = SmartButtonEventHandler.isDownloadButtonPressed = true;
    }

    private MainActivity feed(String email) throws IOException {
        server = Backend.start(data -> { });
        Backend.signIn(email, "ranch123");
        UserPreferences.getInstance().setFirstTime(false);
        Constants.user = User.NORMAL;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Reserve the Pool"));
        return main;
    }

    private static Fragment fullScreen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_full_container);
    }

    private static String screen(Activity activity) {
        StringBuilder all = new StringBuilder(texts(activity.getWindow().getDecorView()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                all.append(texts(dialog.getWindow().getDecorView()));
            }
        }
        return all.toString();
    }

    /**
     * Taps the view showing the text (or the row holding it), on the screen or a dialog over it,
     * swiping lists along until it shows; then lets the app answer.
     */
    private static void tap(Activity activity, String text) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        for (View root : roots) {
            View view = find(root, text);
            if (view == null) {
                List<RecyclerView> lists = new ArrayList<>();
                collect(root, RecyclerView.class, lists);
                for (RecyclerView list : lists) {
                    for (int i = 0; view == null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                        list.scrollToPosition(i);
                        shadowOf(Looper.getMainLooper()).idle();
                        view = find(list, text);
                    }
                }
            }
            if (view != null) {
                while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                waitFor(() -> true);
                return;
            }
        }
        fail("nothing shows " + text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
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
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static <T extends View> T first(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.get(0);
    }

    /** The activity the app started last, running. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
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
        MainActivity main = feed("resident@ccranch.test");

        tap(main, "Reserve the Pool");
        waitFor(() -> fullScreen(main) instanceof CalenderFragmentSingle);
        assertTrue(screen(main).contains("Reset"));

        main.onBackPressed();
        waitFor(() -> fullScreen(main) == null);
        tap(main, "Pool Help");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<DetailActivity> results = next(main, DetailActivity.class);
        waitFor(() -> true);
        String shown = screen(results.get());
        assertTrue(shown, shown.contains("2 articles found for \"pool\""));
        assertTrue(shown.contains("Pool hours and rules") && shown.contains("Reserving a pool lane"));
        assertFalse(shown.contains("Replacing a lost fob"));

        results.get().findViewById(R.id.ivBackFromDetails).performClick();
        assertTrue(results.get().isFinishing());
        results.pause().stop().destroy();
        tap(main, "Pool Help");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("zendesk_search", shadowOf(main).getNextStartedActivity().getStringExtra("type"));
    }

    /** A query nothing matches says so; a search without one lists every article, and one opens. */
    @Test
    public void helpSearchWithoutHitsAndWithoutAQuery() throws IOException {
        MainActivity main = feed("resident@ccranch.test");

        tap(main, "Parking Help");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<DetailActivity> results = next(main, DetailActivity.class);
        waitFor(() -> true);
        assertTrue(screen(results.get()).contains("No articles found for \"parking\""));
        assertFalse(screen(results.get()).contains("Pool hours and rules"));

        tap(main, "Help Center");
        waitFor(() -> fullScreen(main) instanceof ZendeskFragment);
        String shown = screen(main);
        assertTrue(shown, shown.contains("Help center: 4 articles"));
        assertTrue(shown.contains("Replacing a lost fob") && shown.contains("Trash and recycling days"));

        tap(main, "Replacing a lost fob");
        WebView page = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("https://help.ccranch.test/articles/lost-fob", shadowOf(page).getLastLoadedUrl());
    }
}
