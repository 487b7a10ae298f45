package com.quadazo.ccranch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricPrompt;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.quadazo.ccranch.fcm.MyFirebaseMessagingService;
import com.quadazo.ccranch.fcm.UpdateDeviceTokenService;
import com.quadazo.ccranch.rest.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The app's start here (README): the application as the manifest names it, then its launcher
 * activity, against the backend at -Dccranch.api.url. Each activity the app starts is followed;
 * each screen's class and visible texts are printed and a PNG of it is saved under
 * target/screens/. -Dstart.activity (e.g. activity.LoginActivity, with -Dstart.extras=key=value,...)
 * opens one screen directly instead, as `am start` does; -Dstart.steps types into and clicks the
 * screens' views by id, e.g. "LoginActivity:activity_login_et_sign_email=a@b.c;LoginActivity:activity_login_btn_signin".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Upper bound of each wait; settle ends sooner once the screen starts another activity.
     */
    private static final long SETTLE_MS = 4000;

    @Test
    public void start() throws Exception {
        assertNotNull("start the backend and pass -Dccranch.api.url", System.getProperty("ccranch.api.url"));
        ApiClient.setClient();
        Backend.startLibraryProviders();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // setClassName changes launch itself, so next is that same intent, still MAIN and
        // LAUNCHER; with no launcher activity get(0) throws.
        Intent next = launch.setClassName(launch.getPackage(), launchers.get(0).activityInfo.name);
        String first = System.getProperty("start.activity", "");
        if (!first.isEmpty()) {
            // As `am start -n <package>/<activity> -e key value`: one screen of the app, opened directly.
            next = new Intent().setClassName(launch.getPackage(), launch.getPackage() + "." + first);
            for (String extra : System.getProperty("start.extras", "").split(",")) {
                // Extras are strings split at the first '=', so values may hold '=' but not ',';
                // pairs without '=', and the empty default, add nothing.
                if (extra.contains("=")) {
                    next.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                }
            }
        }
        Deque<String> steps = new ArrayDeque<>();
        for (String step : System.getProperty("start.steps", "").split(";")) {
            // Blank steps, and the empty default, add nothing.
            if (!step.trim().isEmpty()) {
                steps.add(step.trim());
            }
        }
        File screens = new File("target/screens");
        screens.mkdirs();
        // The screens that started another for a result (and the intent): it comes back to them when that one finishes.
        Deque<ActivityController<? extends Activity>> callers = new ArrayDeque<>();
        Deque<Intent> asked = new ArrayDeque<>();
        ActivityController<? extends Activity> back = null;
        // At most 20 screens, so screens that keep starting one another still end the run.
        for (int screen = 1; (next != null || back != null) && screen <= 20; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = back != null ? back.get().getClass() : (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> controller = back != null ? back : Robolectric.buildActivity(type, next).setup();
            back = null;
            Activity activity = controller.get();
            settle(activity);
            show(activity, screens, screen + "-" + type.getSimpleName());
            // Once the screen has started another, the next steps are that one's.
            for (int done = 1; !steps.isEmpty() && steps.peek().startsWith(type.getSimpleName() + ":")
                    && shadowOf(activity).peekNextStartedActivity() == null; done++) {
                String step = steps.poll().substring(type.getSimpleName().length() + 1);
                act(activity, step);
                // Steps without '=' are shown after settling; typing is not, except "push
                // key=value", which holds '=' but delivers a message.
                if (!step.contains("=") || step.startsWith("push ")) {
                    // A click: wait for what the app does, and show it.
                    settle(activity);
                    show(activity, screens, screen + "-" + type.getSimpleName() + "-" + done);
                }
            }
            next = shadowOf(activity).getNextStartedActivity();
            ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
            // Remembered only when the started intent is the one asked for a result and its caller
            // stays; callers and asked push and pop together, nesting as screens return.
            if (next != null && forResult != null && forResult.intent.filterEquals(next) && !activity.isFinishing()) {
                callers.push(controller);
                asked.push(next);
            }
            if (next == null && activity.isFinishing()) {
                System.out.println("   finishes");
                // The result goes back only when this screen's intent equals the most recent one
                // asked for; filterEquals ignores extras.
                if (!asked.isEmpty() && asked.peek().filterEquals(activity.getIntent())) {
                    back = callers.pop();
                    System.out.println("   returns to " + back.get().getClass().getSimpleName() + " with result " + shadowOf(activity).getResultCode());
                    // The result reaches the caller's onActivityResult with the code and data the
                    // finished screen set.
                    shadowOf(back.get()).receiveResult(asked.pop(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
            if (activity.isFinishing()) {
                // As the host does: a finished screen is destroyed (its dialogs and prompt closed).
                controller.pause().stop().destroy();
                if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
                    ShadowBiometricPrompt.cancelCurrentSession();
                }
            }
            // Without a component the intent is for another app (e.g. a browser or the store),
            // which is not opened; the run ends there unless this screen has steps left.
            if (next != null && next.getComponent() == null) {
                System.out.println("   leaves the app: " + next);
                next = null;
                if (!steps.isEmpty() && steps.peek().startsWith(type.getSimpleName() + ":") && !activity.isFinishing()) {
                    // More steps for this screen: the user comes back to it from the other app.
                    System.out.println("   comes back");
                    controller.pause().stop();
                    // restart then resume runs onRestart, onStart and onResume, as on coming back.
                    back = controller.restart().resume();
                }
            }
        }
    }

    /**
     * One step of -Dstart.steps on the current screen: "id=text" types the text into the view with
     * that id, "id" clicks it, "id*3" clicks it three times, waiting for the app in between;
     * "id#2" takes the third view with that id (rows of a list), in the screen or a dialog over
     * it; "home" taps the toolbar's home button, "back" the device's back; "list>Title" swipes the
     * list (a RecyclerView or ListView) with that id to the row with that text and taps it;
     * "android:id/button1" is a dialog's positive button; "long id" presses and holds the view. A tap on a view that takes none goes to
     * the nearest view around it that does. "location 39.64,-104.96" allows location and gives the
     * device that fix. "marker Title" taps the shown map's marker with that title.
     */
    private static void act(Activity activity, String step) throws Exception {
        // Firebase steps are taken before the id parsing below, as their text holds '=', ',' and
        // '#'.
        if (step.startsWith("push ") || step.startsWith("newtoken ") || step.startsWith("notification#")) {
            firebase(step);
            return;
        }
        if (step.startsWith("location")) {
            // The user allows location ("location"), and the device has a fix ("location 39.6405,-104.9592").
            System.out.println("   step: " + step);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (step.contains(" ")) {
                // A minute later, as the app's tracker takes a fix a minute.
                ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                // Stamped on the advanced clock so the location reads as current.
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                // "location 39.6405,-104.9592": latitude from after the space up to the comma,
                // longitude after it.
                fix.setLatitude(Double.parseDouble(step.substring(step.indexOf(' ') + 1, step.indexOf(','))));
                fix.setLongitude(Double.parseDouble(step.substring(step.indexOf(',') + 1)));
                fix.setAccuracy(10);
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
            }
            return;
        }
        if (step.startsWith("marker ")) {
            // "marker Ranch House Pool": a finger on the shown map's marker with that title.
            System.out.println("   step: " + step);
            Backend.tapMarker(activity, step.substring("marker ".length()));
            return;
        }
        if (step.equals("sensors")) {
            // The phone has motion sensors (accelerometer and compass), as the map's nearby look needs.
            System.out.println("   step: " + step);
            org.robolectric.shadows.ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.SensorManager.class));
            sensors.addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
            sensors.addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD));
            return;
        }
        // Only the first '=' splits, so typed text may hold '='; "list>Title" keeps just the
        // list's id here.
        String[] parts = step.contains(">") ? new String[]{step.substring(0, step.indexOf('>'))} : step.split("=", 2);
        String name = parts[0].contains("*") ? parts[0].substring(0, parts[0].indexOf('*')) : parts[0];
        // Suffixes come off in order "*n", "#n", then "long ": "long row#2*3" holds the third
        // "row" view three times.
        int times = parts[0].contains("*") ? Integer.parseInt(parts[0].substring(parts[0].indexOf('*') + 1)) : 1;
        int index = name.contains("#") ? Integer.parseInt(name.substring(name.indexOf('#') + 1)) : 0;
        name = name.contains("#") ? name.substring(0, name.indexOf('#')) : name;
        boolean hold = name.startsWith("long ");
        name = hold ? name.substring("long ".length()) : name;
        System.out.println("   step: " + step);
        if (name.startsWith("fingerprint")) {
            // Any other name starting with fingerprint ends the prompt as cancelled by the user.
            if (name.equals("fingerprint")) {
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            } else {
                ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
            }
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        if (step.contains(">")) {
            // "list>Title": swipes the list with that id along until the row titled so shows, and taps its title.
            // The list may be in a dialog over the screen (the side menu), and its row's title any text in it.
            List<View> lists = new ArrayList<>();
            int listId = activity.getResources().getIdentifier(step.substring(0, step.indexOf('>')), "id", activity.getPackageName());
            collectViews(activity.getWindow().getDecorView(), listId, lists);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                collectViews(dialog.getWindow().getDecorView(), listId, lists);
            }
            String title = step.substring(step.indexOf('>') + 1);
            // Each shown list of that id (a RecyclerView or a ListView): a screen over the feed has its own.
            for (View each : lists) for (int row = 0; row < (each instanceof RecyclerView ? ((RecyclerView) each).getAdapter().getItemCount() : ((AdapterView<?>) each).getCount()); row++) {
                if (each instanceof RecyclerView) {
                    ((RecyclerView) each).scrollToPosition(row);
                } else {
                    ((AdapterView<?>) each).setSelection(row);
                }
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView.ViewHolder holder = each instanceof RecyclerView ? ((RecyclerView) each).findViewHolderForAdapterPosition(row) : null;
                // A ListView's children are its visible rows only: row 12 with the first visible
                // at 10 is child 2.
                View item = holder != null ? holder.itemView : each instanceof AdapterView ? ((AdapterView<?>) each).getChildAt(row - ((AdapterView<?>) each).getFirstVisiblePosition()) : null;
                ArrayList<View> texts = new ArrayList<>();
                if (item != null) {
                    // This match is case-insensitive and on contained text; the next line keeps
                    // exact titles only.
                    item.findViewsWithText(texts, title, View.FIND_VIEWS_WITH_TEXT);
                }
                // Any text of the row that is the title, not one that only holds it (an announcement's description).
                texts.removeIf(found -> !title.contentEquals(((TextView) found).getText()));
                View text = texts.isEmpty() ? null : texts.get(0);
                // Climbs from the title to the nearest ancestor with a click listener, stopping at
                // the row.
                while (text != null && !text.hasOnClickListeners() && text != item) {
                    text = (View) text.getParent();
                }
                if (text == item && item != null && !item.hasOnClickListeners() && each instanceof AdapterView) {
                    // A ListView row without a listener of its own: the list's item click.
                    ((AdapterView<?>) each).performItemClick(item, row, ((AdapterView<?>) each).getItemIdAtPosition(row));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
                if (text != null) {
                    text.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
            // Reached when no list shows a row with that exact title.
            throw new AssertionError("no row " + title);
        }
        if (name.startsWith("text:")) {
            // "text:14" taps the last shown view without an id that shows that text (a calendar's day).
            String text = name.substring(5);
            List<View> views = new ArrayList<>();
            collectViews(activity.getWindow().getDecorView(), View.NO_ID, views);
            views.removeIf(view -> !(view instanceof TextView) || !text.contentEquals(((TextView) view).getText()));
            // With no match the list is empty and get throws.
            views.get(views.size() - 1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        if (name.equals("home") || name.equals("back")) {
            if (name.equals("home")) {
                // Delivered as the toolbar's up button delivers it, through onOptionsItemSelected
                // with android.R.id.home.
                activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            } else {
                activity.onBackPressed();
            }
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        List<View> views = new ArrayList<>();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        collectViews(activity.getWindow().getDecorView(), id, views);
        // The screen's views come first, then each shown dialog's, so "#n" counts the screen's
        // matches before a dialog's.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collectViews(dialog.getWindow().getDecorView(), id, views);
            }
        }
        // An index past the matches, or an unknown id, throws and fails the run.
        View view = views.get(index);
        // A finger on a view that takes no taps lands on the nearest one around it that does (a list row).
        while (parts.length == 1 && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        for (int i = 0; i < times; i++) {
            if (parts.length == 2) {
                ((TextView) view).setText(parts[1]);
            } else if (hold) {
                view.performLongClick();
            } else {
                view.performClick();
            }
            // The looper runs after each repetition, so each tap sees what the one before did.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * What Firebase and the system do here: "push key=value,..." delivers a data message to the
     * app's messaging service (a second later than the last), "newtoken abc" a new device token,
     * and "notification#1" taps the second notification posted.
     */
    private static void firebase(String step) throws Exception {
        System.out.println("   step: " + step);
        // The value is what follows '#' for a notification, else the first space: "push a=1,b=2"
        // gives "a=1,b=2".
        String value = step.substring(step.indexOf(step.startsWith("notification#") ? '#' : ' ') + 1);
        if (step.startsWith("notification#")) {
            NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            // Sends its content intent as a tap does; the index is the one show prints beside the
            // notification.
            shadowOf(notifications).getAllNotifications().get(Integer.parseInt(value)).contentIntent.send();
        } else if (step.startsWith("newtoken ")) {
            // As the device does, the service that onNewToken starts (signed in: the token's update) runs.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(value);
            Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (update != null) {
                Robolectric.buildService(UpdateDeviceTokenService.class, update).create().startCommand(0, 1);
            }
        } else {
            RemoteMessage.Builder message = new RemoteMessage.Builder("start@fcm.googleapis.com");
            for (String pair : value.split(",")) {
                // Each pair splits at its first '='; values cannot hold ','.
                message.addData(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectViews(View view, int id, List<View> views) {
        // Only shown views count, so hidden and gone views, and views inside them, are never
        // matched.
        if (view.getId() == id && view.isShown()) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectViews(((ViewGroup) view).getChildAt(i), id, views);
            }
        }
    }

    /** Prints the screen's class and visible texts, and saves a PNG of it. */
    private static void show(Activity activity, File screens, String name) throws IOException {
        System.out.println("== screen " + name + ": " + activity.getClass().getName());
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collectTexts(dialog.getWindow().getDecorView(), texts);
            }
        }
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null) {
            texts.add("fingerprint prompt: " + prompt.getTitle() + " / " + prompt.getDescription() + " / " + prompt.getNegativeButtonText());
        }
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        for (int i = 0; i < posted.size(); i++) {
            texts.add("notification#" + i + ": " + posted.get(i).extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (ShadowToast.getLatestToast() != null) {
            texts.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (String text : texts) {
            System.out.println("   " + text);
        }
        save(activity, new File(screens, name + ".png"));
    }

    /** Runs the main looper until the activity starts another one, or for SETTLE_MS. */
    private static void settle(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + SETTLE_MS;
        // Real sleeps between runs of the looper give other threads (e.g. network replies) time to
        // post their results; the last idle runs what came in during the final sleep.
        while (System.currentTimeMillis() < end && shadowOf(activity).peekNextStartedActivity() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped along with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window, and each dialog showing over it, dimmed and centred. */
    private static void save(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view may not be laid out yet; createBitmap needs sizes of at least 1.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                // Each dialog is laid out at up to 90% of the screen's width and its full height,
                // then drawn over the dimmed screen.
                window.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
                canvas.drawColor(0x99000000);
                canvas.save();
                // After layout at 0,0 its width is the measured one, so this centres it.
                canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality argument does not change it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
