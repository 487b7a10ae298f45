// Stand-in for the cosmocalendar library (com.applikeysolutions.cosmocalendar, the customised fork
// the app used; not served by Maven Central): keeps the calendar's selected days. Every change is
// reported to the calendar view, which redraws and, for a user's tap, tells the app.
package com.applikeysolutions.cosmocalendar.selection;

import com.applikeysolutions.cosmocalendar.model.Day;

import java.util.Calendar;

public abstract class BaseSelectionManager {

    /** Told of every change of the selection. */
    public interface OnSelectionChangeListener {
        void onSelectionChanged(Day day, boolean notifyListener);
    }

    protected final OnSelectionChangeListener listener;

    protected BaseSelectionManager(OnSelectionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Selects (or for a range, extends or restarts the range with) the day.
     *
     * @param notifyListener true when the user tapped the day: the app's OnDaySelectListener is
     *                       then told; false when the app sets the selection itself.
     */
    public abstract void toggleDay(Day day, boolean notifyListener);

    public abstract boolean isDaySelected(Day day);

    public abstract void clearSelections();

    /** Days compare by date, whatever their time of day. */
    protected static int dateKey(Day day) {
        Calendar calendar = day.getCalendar();
        return calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
