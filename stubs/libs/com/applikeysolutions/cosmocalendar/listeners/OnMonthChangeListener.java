// Stand-in for the cosmocalendar library (com.applikeysolutions.cosmocalendar, the customised fork
// the app used; not served by Maven Central): told which month the calendar shows, when the
// listener is set and whenever the user moves to another month.
package com.applikeysolutions.cosmocalendar.listeners;

import com.applikeysolutions.cosmocalendar.model.Month;

public interface OnMonthChangeListener {
    void onMonthChanged(Month month);
}
