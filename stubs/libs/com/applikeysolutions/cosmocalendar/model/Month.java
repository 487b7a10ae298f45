// Stand-in for the cosmocalendar library (com.applikeysolutions.cosmocalendar, the customised fork
// the app used; not served by Maven Central): a month of the calendar, its days in order.
package com.applikeysolutions.cosmocalendar.model;

import java.util.List;

public class Month {

    private final List<Day> days;

    public Month(List<Day> days) {
        this.days = days;
    }

    public Day getFirstDay() {
        return days.get(0);
    }

    public List<Day> getDays() {
        return days;
    }
}
