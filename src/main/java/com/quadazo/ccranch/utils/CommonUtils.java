package com.quadazo.ccranch.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.StartupActivity;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.OPA;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the app's screens and models.
 */
public class CommonUtils {

    private static final String TIME_PATTERN = "HH:mm";
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String DISPLAY_DATE_PATTERN = "EEEE, MMM dd";
    private static final String MONTH_PATTERN = "yyyy-MM";
    /**
     * A LENGTH_LONG toast shows for about 3.5 s, so re-showing at this step keeps one on screen.
     */
    private static final long LONG_TOAST_MILLIS = 3500;

    /**
     * Whether a ChatFragment about to be shown fetches its messages; each ChatFragment factory
     * sets it, and leaving a chat or an image screen clears it.
     */
    public static boolean notNeeded = true;

    /**
     * Parses a 24-hour "HH:mm" time as that time today, or returns null when it is not one.
     */
    public static Date parseTimeStringToDate(String time) {
        Date parsed = parseTimeToDate(time);
        if (parsed == null) {
            return null;
        }
        // Only the hour and minute carry over, with seconds and milliseconds cleared, so "09:05"
        // gives today at 09:05:00.000.
        Calendar clock = Calendar.getInstance();
        clock.setTime(parsed);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    /**
     * Parses a 24-hour "HH:mm" time (on 1 January 1970), or returns null when it is not one.
     */
    public static Date parseTimeToDate(String time) {
        try {
            // Parsing is lenient and ignores text after the match, so "14:30 pm" reads as 14:30
            // and "25:10" rolls over to 01:10 the next day. A null time fails at trim and gives
            // null.
            return new SimpleDateFormat(TIME_PATTERN, Locale.US).parse(time.trim());
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Parses a "yyyy-MM-dd" date (at midnight), or returns null when it is not one.
     */
    public static Date parseStringToDateInYYYYMMDD(String date) {
        try {
            // Lenient as well: "2024-02-30" becomes 1 March.
            return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date.trim());
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /**
     * The calendar's day as "yyyy-MM-dd", the form the server's date lists use.
     */
    public static String convertedDate(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        // Formatting in the calendar's own zone gives the day its fields hold, not the day that
        // instant has on the device's clock.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * The month of the given date as "yyyy-MM" (e.g. "2024-06"), the month key of
     * places/{place_id}/reservations/{month}/reserved_dates.
     */
    public static String getNumberofMonthFromMonthStr(Date date) {
        // Locale.US keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat(MONTH_PATTERN, Locale.US).format(date);
    }

    /**
     * The first day that lies beyond the given number of weeks from today (midnight, today + 7 *
     * weeks days); days before it are within the visible weeks.
     */
    public static Date getDateBeforetheSelectedWeek(int weeks) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding to DAY_OF_YEAR carries into later months and years: 2 weeks from 25 December
        // gives 8 January; 0 weeks gives today.
        calendar.add(Calendar.DAY_OF_YEAR, weeks * 7);
        return calendar.getTime();
    }

    /**
     * Re-formats a date string from one pattern to another for comparing and sorting (US
     * locale); returns the input unchanged when it does not match the input pattern.
     */
    public static String getDateFormat(String date, String fromPattern, String toPattern) {
        return reformat(date, fromPattern, toPattern, Locale.US);
    }

    /**
     * Re-formats a date or time string from one pattern to another for display in the device
     * locale, e.g. "14:30" from "HH:mm" to "h:mm a" gives "2:30 PM"; returns the input unchanged
     * ("" for null) when it does not match the input pattern.
     */
    public static String getStringFormat(String date, String fromPattern, String toPattern) {
        return reformat(date, fromPattern, toPattern, Locale.getDefault());
    }

    /**
     * A "yyyy-MM-dd" day as the list header shows it, e.g. "Friday, Jun 07"; "" when the text is
     * not such a date (e.g. "N/A").
     */
    public static String getFormattedDateToDisplay(String date) {
        Date parsed = parseStringToDateInYYYYMMDD(date);
        if (parsed == null) {
            return "";
        }
        // Day and month names follow the device language.
        return new SimpleDateFormat(DISPLAY_DATE_PATTERN, Locale.getDefault()).format(parsed);
    }

    private static String reformat(String date, String fromPattern, String toPattern, Locale outLocale) {
        if (date == null) {
            return "";
        }
        try {
            // The input is always read in the US locale, so English month and day names parse on
            // any device; only the output follows outLocale.
            Date parsed = new SimpleDateFormat(fromPattern, Locale.US).parse(date.trim());
            return new SimpleDateFormat(toPattern, outLocale).format(parsed);
        } catch (ParseException e) {
            // Only a mismatch returns the input; an invalid pattern still throws
            // IllegalArgumentException.
            return date;
        }
    }

    /**
     * Reads a place's "open_periods" object, keyed by day name with each day's hours, e.g.
     * {"Monday": {"open": "09:00", "close": "17:00"}}, into the map OPA.closeTimeHashMap holds.
     * Days missing from the object are closed days; a missing object gives an empty map.
     */
    public static HashMap<String, OPA.OpenCloseTime> getOpenCloseMap(JsonObject openPeriods) {
        HashMap<String, OPA.OpenCloseTime> map = new HashMap<>();
        if (openPeriods == null) {
            return map;
        }
        Gson gson = new Gson();
        for (Map.Entry<String, JsonElement> entry : openPeriods.entrySet()) {
            // A day whose value is not an object (null or text) is skipped, so it reads as closed
            // like a missing one.
            if (entry.getValue() != null && entry.getValue().isJsonObject()) {
                // Keys are kept exactly as the server spells them; lookups must use the same day
                // names.
                map.put(entry.getKey(), gson.fromJson(entry.getValue(), OPA.OpenCloseTime.class));
            }
        }
        return map;
    }

    public static float pxFromDp(Context context, float dp) {
        // E.g. 80 dp at density 2.75 gives 220 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sets the text size in sp and, once the view is laid out, shrinks it step by step (down to
     * half) until the text fits the view's width on its lines.
     */
    public static void setDynamicFontSize(final TextView textView, final int size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        // Posted so it runs after layout; before that getWidth is 0 and nothing would shrink.
        textView.post(new Runnable() {
            @Override
            public void run() {
                int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                if (width <= 0 || TextUtils.isEmpty(textView.getText())) {
                    return;
                }
                // A view without a line limit reports Integer.MAX_VALUE; it is fitted as one line,
                // since width times that would overflow int.
                int lines = Math.max(1, textView.getMaxLines() == Integer.MAX_VALUE ? 1 : textView.getMaxLines());
                String text = textView.getText().toString();
                float sp = size;
                // Compares the whole text's width with width times lines, ignoring where lines
                // break; a 20 sp start stops at 10 sp even if still too wide.
                while (sp > size / 2f && textView.getPaint().measureText(text) > width * lines) {
                    sp -= 1;
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
                }
            }
        });
    }

    /**
     * Hides the soft keyboard from whatever view of the activity has focus.
     */
    public static void dismissKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            // With nothing focused, the decor view's window token still reaches the keyboard.
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Hides the soft keyboard shown for the given view's window.
     */
    public static void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * After a search is submitted: hides the keyboard and takes the focus off the search field.
     */
    public static void closeKeyboardOnSearch(View searchView, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
        searchView.clearFocus();
    }

    /**
     * Shows a message to the user as a toast.
     */
    public static void showToastDialog(String message, Context context) {
        showToast(message, context, 0, Gravity.BOTTOM);
    }

    /**
     * Shows a message to the user as a toast that stays for about the given time (shown again
     * while the time lasts, since a toast by itself lasts at most a few seconds).
     */
    public static void showToastDialog(final String message, final Context context, long durationMillis) {
        showToastDialog(message, context);
        Handler handler = new Handler(Looper.getMainLooper());
        // E.g. 10000 ms shows at 0, 3500 and 7000 ms, about 10.5 s in all; 3500 ms or less shows
        // once.
        for (long shown = LONG_TOAST_MILLIS; shown < durationMillis; shown += LONG_TOAST_MILLIS) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToastDialog(message, context);
                }
            }, shown);
        }
    }

    /**
     * Shows a message with the success mark.
     */
    public static void showSuccessToastDialog(String message, Context context) {
        showToast(message, context, R.drawable.ic_toast_success, Gravity.BOTTOM);
    }

    /**
     * Shows a message with the failure mark.
     */
    public static void showCancelToastDialog(String message, Context context) {
        showToast(message, context, R.drawable.ic_toast_cancel, Gravity.BOTTOM);
    }

    /**
     * Shows a message at the top of the screen, above the keyboard of the neighbour search; may be
     * called from a filtering thread.
     */
    public static void showToastDialogForNeighbor(String message, Context context) {
        showToast(message, context, 0, Gravity.TOP);
    }

    private static void showToast(final String message, Context context, final int iconRes, final int gravity) {
        if (context == null) {
            return;
        }
        // The application context lets a posted toast outlive the calling activity without holding
        // on to it.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(appContext, message, Toast.LENGTH_LONG);
                View view = LayoutInflater.from(appContext).inflate(R.layout.view_toast_dialog, null);
                ((TextView) view.findViewById(R.id.view_toast_dialog_tv_message)).setText(message);
                ImageView icon = view.findViewById(R.id.view_toast_dialog_iv_icon);
                if (iconRes != 0) {
                    icon.setImageResource(iconRes);
                } else {
                    icon.setVisibility(View.GONE);
                }
                toast.setView(view);
                if (gravity == Gravity.TOP) {
                    // Only the top position gets an offset, 80 dp down; other gravities keep the
                    // system's place.
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) pxFromDp(appContext, 80));
                }
                toast.show();
            }
        };
        // Calls from other threads are posted to the main looper, where the toast and its view are
        // built and shown.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * Ends the session: clears the stored user (token included) and opens the startup screen as
     * the only screen of a new task. sessionExpired tells the user the server no longer accepts
     * the session. A null context uses the application.
     */
    public static void showLoginScreen(Context context, boolean sessionExpired) {
        Context start = context != null ? context : RanchLifeApplication.getInstance();
        if (start == null) {
            return;
        }
        // The stored user is cleared before the startup screen opens.
        UserPreferences.getInstance(start).reset();
        if (sessionExpired) {
            showToastDialog(start.getString(R.string.session_expired_msg), start);
        }
        Intent intent = new Intent(start, StartupActivity.class);
        // NEW_TASK lets an application context start it; with CLEAR_TASK every earlier screen
        // goes, so back cannot return into the ended session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        start.startActivity(intent);
        // Only an activity has a screen to finish; the application context has none.
        if (start instanceof Activity) {
            ((Activity) start).finish();
        }
    }
}
