// Stand-in for the cosmocalendar library (com.applikeysolutions.cosmocalendar, the customised fork
// the app used; not served by Maven Central): selection type 0, one selected day that moves to the
// day toggled.
package com.applikeysolutions.cosmocalendar.selection;

import com.applikeysolutions.cosmocalendar.model.Day;

public class SingleSelectionManager extends BaseSelectionManager {

    private Day selectedDay;

    public SingleSelectionManager(OnSelectionChangeListener listener) {
        super(listener);
    }

    @Override
    public void toggleDay(Day day, boolean notifyListener) {
        selectedDay = day;
        listener.onSelectionChanged(day, notifyListener);
    }

    @Override
    public boolean isDaySelected(Day day) {
        return selectedDay != null && dateKey(selectedDay) == dateKey(day);
    }

    @Override
    public void clearSelections() {
        selectedDay = null;
    }
}
