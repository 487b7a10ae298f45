// Stand-in for the cosmocalendar library (com.applikeysolutions.cosmocalendar, the customised fork
// the app used; not served by Maven Central): selection type 2, a range of days. The first day
// toggled starts it, a later one ends it (an earlier one starts it anew), and a day toggled
// after a complete range starts a new one.
package com.applikeysolutions.cosmocalendar.selection;

import com.applikeysolutions.cosmocalendar.model.Day;

public class RangeSelectionManager extends BaseSelectionManager {

    private Day start;
    private Day end;

    public RangeSelectionManager(OnSelectionChangeListener listener) {
        super(listener);
    }

    @Override
    public void toggleDay(Day day, boolean notifyListener) {
        if (start != null && end == null && dateKey(day) > dateKey(start)) {
            end = day;
        } else {
            start = day;
            end = null;
        }
        listener.onSelectionChanged(day, notifyListener);
    }

    @Override
    public boolean isDaySelected(Day day) {
        if (start == null) {
            return false;
        }
        int key = dateKey(day);
        if (end == null) {
            return key == dateKey(start);
        }
        return key >= dateKey(start) && key <= dateKey(end);
    }

    @Override
    public void clearSelections() {
        start = null;
        end = null;
    }
}
