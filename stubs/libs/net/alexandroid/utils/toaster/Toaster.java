// Stand-in for the alexandroid Toaster library (net.alexandroid.utils.toaster, not served by Maven
// Central): shows a Toast after a delay and keeps it on screen for a chosen time, longer than
// Toast.LENGTH_LONG, by showing it again every second until the time is up.
package net.alexandroid.utils.toaster;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Toaster {

    /**
     * @param context  any context; the application context is used for the toast.
     * @param message  the text shown.
     * @param delay    milliseconds before the toast appears.
     * @param duration milliseconds the toast stays on screen.
     */
    public static void showToast(Context context, String message, int delay, int duration) {
        final Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
        final CountDownTimer timer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.cancel();
            }
        };
        new Handler(Looper.getMainLooper()).postDelayed(timer::start, delay);
    }
}
