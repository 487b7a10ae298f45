// Stand-in for the cosmocalendar library (com.applikeysolutions.cosmocalendar, the customised fork
// the app used; not served by Maven Central): one day of the calendar, held as a Calendar (the
// calendar view's days are at midnight).
package com.applikeysolutions.cosmocalendar.model;

import java.util.Calendar;

public class Day {

    private final Calendar calendar;

    public Day(Calendar calendar) {
        this.calendar = calendar;
    }

    public Calendar getCalendar() {
        return calendar;
    }
}
