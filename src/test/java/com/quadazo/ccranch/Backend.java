package com.quadazo.ccranch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.OUser;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.BackendServer;

/**
 * Starts the backend replacement (stubs/server) in this process on a free port, with its sample
 * data as a test changes it, and points the app's ApiClient at it.
 */
public final class Backend {

    private Backend() {
    }

    /**
     * Port 0 lets the server take any free port. The change edits the sample data before the
     * server gets it, so the app only ever sees the test's version.
     */
    public static BackendServer start(Consumer<JsonObject> change) throws IOException {
        // Started first, so Picasso calls made while the app loads have a context.
        startLibraryProviders();
        JsonObject data = BackendServer.readData("stubs/server/sample-data.json");
        change.accept(data);
        BackendServer server = new BackendServer(0, data);
        server.start();
        // The property is set before setClient(), so the client it builds can take this server's
        // URL.
        System.setProperty("ccranch.api.url", server.apiUrl());
        ApiClient.setClient();
        return server;
    }

    /**
     * Starts the providers that a device's merged manifest would start from the libraries'
     * manifests (Robolectric reads only the app's): Picasso's, which gives Picasso.get() its context.
     */
    public static void startLibraryProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.quadazo.ccranch.com.squareup.picasso");
    }

    /** Runs the main looper, where the app's HTTP callbacks arrive, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            // Each turn runs what the main looper has queued, then sleeps so the server's threads
            // can answer. The deadline is 15 s of wall-clock time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass runs what the satisfying event queued. With a condition that is already
        // true, waitFor is a plain drain of the main looper, and the tests use waitFor(() -> true)
        // that way.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the app's API client and keeps the session as a signed-in app does. */
    public static OUser signIn(String email, String password) throws IOException {
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", password);
        OUser user = ApiClient.getClient().create(ApiInterface.class).doLogin(login).execute().body().users;
        UserPreferences prefs = UserPreferences.getInstance();
        prefs.setUserId(user.id);
        prefs.setUserToken(user.token);
        prefs.setLogin(true);
        // Rebuilt after the token is stored, so the client it builds can send the new session.
        ApiClient.setClient();
        return user;
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** The texts of the view and its children, one a line. */
    public static String texts(View view) {
        // A TextView, EditText included, ends the walk. Every text gets a newline, so a
        // single-text view reads as its text plus a newline.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The markers of the maps shown, as the map tells accessibility: title and icon's bounds on screen. */
    public static List<AccessibilityNodeInfo> markers(View view) {
        List<AccessibilityNodeInfo> markers = new ArrayList<>();
        // A map that is not shown is skipped together with everything under it.
        if (view instanceof MapView && view.isShown()) {
            AccessibilityNodeProvider map = view.getAccessibilityNodeProvider();
            // Markers are taken as virtual ids 0 to count-1, the count being the host node's child
            // count.
            for (int i = 0; i < map.createAccessibilityNodeInfo(AccessibilityNodeProvider.HOST_VIEW_ID).getChildCount(); i++) {
                markers.add(map.createAccessibilityNodeInfo(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                markers.addAll(markers(((ViewGroup) view).getChildAt(i)));
            }
        }
        return markers;
    }

    /** A finger on the shown marker with that title: a touch at its icon's middle, through the screen's views. */
    public static void tapMarker(Activity activity, String title) {
        View screen = activity.getWindow().getDecorView();
        for (AccessibilityNodeInfo marker : markers(screen)) {
            if (TextUtils.equals(title, marker.getContentDescription())) {
                Rect bounds = new Rect();
                marker.getBoundsInScreen(bounds);
                int[] origin = new int[2];
                // Bounds are in screen coordinates, while the event uses the decor view's. A
                // centre at (200, 500) with the decor at (0, 75) becomes (200, 425).
                screen.getLocationOnScreen(origin);
                long now = SystemClock.uptimeMillis();
                // DOWN then UP at the same time and spot makes a tap, not a drag.
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                            bounds.exactCenterX() - origin[0], bounds.exactCenterY() - origin[1], 0));
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no marker " + title);
    }
}
