// Stand-in for the cosmocalendar library (com.applikeysolutions.cosmocalendar, the customised fork
// the app used; not served by Maven Central): told when the user taps an enabled day.
package com.applikeysolutions.cosmocalendar.listeners;

import com.applikeysolutions.cosmocalendar.model.Day;

public interface OnDaySelectListener {
    void onDayChange(Day selectedDay);
}
