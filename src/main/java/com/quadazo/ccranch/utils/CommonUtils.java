package com.quadazo.ccranch.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the app's screens and models.
 */
public class CommonUtils {

    private static final String TIME_PATTERN = "HH:mm";

    /**
     * Parses a 24-hour "HH:mm" time as that time today, or returns null when it is not one.
     */
    public static Date parseTimeStringToDate(String time) {
        Date parsed = parseTimeToDate(time);
        if (parsed == null) {
            return null;
        }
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
            return new SimpleDateFormat(TIME_PATTERN, Locale.US).parse(time.trim());
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }
}
