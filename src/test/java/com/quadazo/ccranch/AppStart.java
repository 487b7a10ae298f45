package com.quadazo.ccranch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.rest.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
        Intent next = launch.setClassName(launch.getPackage(), launchers.get(0).activityInfo.name);
        String first = System.getProperty("start.activity", "");
        if (!first.isEmpty()) {
            // As `am start -n <package>/<activity> -e key value`: one screen of the app, opened directly.
            next = new Intent().setClassName(launch.getPackage(), launch.getPackage() + "." + first);
            for (String extra : System.getProperty("start.extras", "").split(",")) {
                if (extra.contains("=")) {
                    next.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                }
            }
        }
        Deque<String> steps = new ArrayDeque<>();
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                steps.add(step.trim());
            }
        }
        File screens = new File("target/screens");
        screens.mkdirs();
        for (int screen = 1; next != null && screen <= 10; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            settle(activity);
            show(activity, screens, screen + "-" + type.getSimpleName());
            for (int done = 1; !steps.isEmpty() && steps.peek().startsWith(type.getSimpleName() + ":"); done++) {
                String step = steps.poll().substring(type.getSimpleName().length() + 1);
                act(activity, step);
                if (!step.contains("=")) {
                    // A click: wait for what the app does, and show it.
                    settle(activity);
                    show(activity, screens, screen + "-" + type.getSimpleName() + "-" + done);
                }
            }
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null && activity.isFinishing()) {
                System.out.println("   finishes");
            }
            if (next != null && next.getComponent() == null) {
                System.out.println("   leaves the app: " + next);
                next = null;
            }
        }
    }

    /**
     * One step of -Dstart.steps on the current screen: "id=text" types the text into the view with
     * that id, "id" clicks it, "id*3" clicks it three times, waiting for the app in between;
     * "id#2" takes the third view with that id (rows of a list), in the screen or a dialog over
     * it; "home" taps the toolbar's home button, "back" the device's back; "id@5" swipes the list
     * with that id to its sixth row ("id#1@5" the second such list).
     */
    private static void act(Activity activity, String step) throws InterruptedException {
        String[] parts = step.split("=", 2);
        String name = parts[0].contains("*") ? parts[0].substring(0, parts[0].indexOf('*')) : parts[0];
        int times = parts[0].contains("*") ? Integer.parseInt(parts[0].substring(parts[0].indexOf('*') + 1)) : 1;
        int row = name.contains("@") ? Integer.parseInt(name.substring(name.indexOf('@') + 1)) : -1;
        name = name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
        int index = name.contains("#") ? Integer.parseInt(name.substring(name.indexOf('#') + 1)) : 0;
        name = name.contains("#") ? name.substring(0, name.indexOf('#')) : name;
        System.out.println("   step: " + step);
        if (name.equals("home") || name.equals("back")) {
            if (name.equals("home")) {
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
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collectViews(dialog.getWindow().getDecorView(), id, views);
            }
        }
        View view = views.get(index);
        if (row >= 0) {
            // A swipe through the list to that row.
            ((RecyclerView) view).scrollToPosition(row);
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        for (int i = 0; i < times; i++) {
            if (parts.length == 2) {
                ((TextView) view).setText(parts[1]);
            } else {
                view.performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void collectViews(View view, int id, List<View> views) {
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
        while (System.currentTimeMillis() < end && shadowOf(activity).peekNextStartedActivity() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectTexts(View view, List<String> texts) {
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
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                window.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
