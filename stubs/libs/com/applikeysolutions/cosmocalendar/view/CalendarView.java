// Stand-in for the cosmocalendar library (com.applikeysolutions.cosmocalendar, the customised fork
// the app used; not served by Maven Central): a calendar showing one month as a grid of days with
// arrows to the previous and next month. The user taps a day to select it (one day, or a range for
// selection type 2); days given to setDisabledDays, days on the weekdays given to setWeekofDays
// and, for a park (setIsFromPark), days before today are greyed out and can't be selected.
package com.applikeysolutions.cosmocalendar.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applikeysolutions.cosmocalendar.listeners.OnDaySelectListener;
import com.applikeysolutions.cosmocalendar.listeners.OnMonthChangeListener;
import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.model.Month;
import com.applikeysolutions.cosmocalendar.selection.BaseSelectionManager;
import com.applikeysolutions.cosmocalendar.selection.RangeSelectionManager;
import com.applikeysolutions.cosmocalendar.selection.SingleSelectionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CalendarView extends LinearLayout {

    private static final int WEEKS = 6;
    private static final int DAYS_IN_WEEK = 7;
    private static final int RANGE_SELECTION = 2;
    private static final int COLOR_TEXT = Color.parseColor("#212121");
    private static final int COLOR_DISABLED = Color.parseColor("#BDBDBD");
    private static final int COLOR_SELECTED = Color.parseColor("#1976D2");

    private final Calendar shownMonth = Calendar.getInstance();
    private final TextView monthTitle;
    private final TextView[] cells = new TextView[WEEKS * DAYS_IN_WEEK];
    private final Set<Integer> disabledDays = new HashSet<>();
    private final Set<String> disabledWeekdays = new HashSet<>();
    private boolean isFromPark;
    private int selectionType;
    private BaseSelectionManager selectionManager;
    private OnDaySelectListener onDaySelectListener;
    private OnMonthChangeListener onMonthChangeListener;
    private Month month;

    private final BaseSelectionManager.OnSelectionChangeListener selectionChangeListener = (day, notifyListener) -> {
        update();
        if (notifyListener && onDaySelectListener != null) {
            onDaySelectListener.onDayChange(day);
        }
    };

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        selectionManager = new SingleSelectionManager(selectionChangeListener);
        shownMonth.set(Calendar.DAY_OF_MONTH, 1);
        toMidnight(shownMonth);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView previous = makeText("\u2039", 24);
        previous.setOnClickListener(v -> moveMonth(-1));
        monthTitle = makeText("", 16);
        monthTitle.setTypeface(Typeface.DEFAULT_BOLD);
        TextView next = makeText("\u203A", 24);
        next.setOnClickListener(v -> moveMonth(1));
        header.addView(previous, new LayoutParams(dp(48), dp(48)));
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next, new LayoutParams(dp(48), dp(48)));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekdays = new LinearLayout(context);
        Calendar weekday = Calendar.getInstance();
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            weekday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY + i);
            TextView label = makeText(weekdayFormat.format(weekday.getTime()), 12);
            label.setTextColor(COLOR_DISABLED);
            weekdays.addView(label, new LayoutParams(0, dp(32), 1));
        }
        addView(weekdays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < DAYS_IN_WEEK; i++) {
                TextView cell = makeText("", 14);
                cell.setOnClickListener(v -> selectionManager.toggleDay((Day) v.getTag(), true));
                cells[week * DAYS_IN_WEEK + i] = cell;
                row.addView(cell, new LayoutParams(0, dp(40), 1));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        update();
    }

    public void setOnDaySelectedListener(OnDaySelectListener listener) {
        this.onDaySelectListener = listener;
    }

    /** The listener is told of the month shown now, then of every month the user moves to. */
    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        this.onMonthChangeListener = listener;
        if (listener != null) {
            listener.onMonthChanged(month);
        }
    }

    /** 0: a single day; 2: a range of days. The selection starts empty. */
    public void setSelectionType(int selectionType) {
        this.selectionType = selectionType;
        // Every type other than 2 gets single selection in this stub, while the library also has
        // multiple (1) and none (3) selection types, which here act as single.
        selectionManager = selectionType == RANGE_SELECTION
                ? new RangeSelectionManager(selectionChangeListener)
                : new SingleSelectionManager(selectionChangeListener);
        update();
    }

    public int getSelectionType() {
        return selectionType;
    }

    public BaseSelectionManager getSelectionManager() {
        return selectionManager;
    }

    /** @param days the days (any time within each, in milliseconds) that can't be selected. */
    public void setDisabledDays(Set<Long> days) {
        disabledDays.clear();
        Calendar calendar = Calendar.getInstance();
        for (Long millis : days) {
            calendar.setTimeInMillis(millis);
            disabledDays.add(dateKey(calendar));
        }
        update();
    }

    /** @param weekdays English weekday names ("Monday" ...) whose days can't be selected. */
    public void setWeekofDays(Collection<String> weekdays) {
        disabledWeekdays.clear();
        if (weekdays != null) {
            disabledWeekdays.addAll(weekdays);
        }
        update();
    }

    /** For a park, days before today can't be selected. */
    public void setIsFromPark(boolean isFromPark) {
        this.isFromPark = isFromPark;
        update();
    }

    public void clearSelections() {
        selectionManager.clearSelections();
        update();
    }

    /** Draws the shown month again with the current selection and disabled days. */
    public void update() {
        List<Day> days = new ArrayList<>();
        int daysInMonth = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 1; i <= daysInMonth; i++) {
            Calendar calendar = (Calendar) shownMonth.clone();
            calendar.set(Calendar.DAY_OF_MONTH, i);
            days.add(new Day(calendar));
        }
        month = new Month(days);
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(shownMonth.getTime()));

        int offset = shownMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        for (int i = 0; i < cells.length; i++) {
            TextView cell = cells[i];
            int index = i - offset;
            if (index < 0 || index >= days.size()) {
                cell.setText("");
                cell.setTag(null);
                cell.setBackground(null);
                cell.setEnabled(false);
                continue;
            }
            Day day = days.get(index);
            boolean enabled = !isDisabled(day);
            boolean selected = enabled && selectionManager.isDaySelected(day);
            cell.setText(String.valueOf(index + 1));
            cell.setTag(day);
            cell.setEnabled(enabled);
            cell.setSelected(selected);
            cell.setTextColor(selected ? Color.WHITE : enabled ? COLOR_TEXT : COLOR_DISABLED);
            if (selected) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(COLOR_SELECTED);
                cell.setBackground(circle);
            } else {
                cell.setBackground(null);
            }
        }
    }

    private boolean isDisabled(Day day) {
        Calendar calendar = day.getCalendar();
        if (disabledDays.contains(dateKey(calendar))) {
            return true;
        }
        String weekday = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(calendar.getTime());
        if (disabledWeekdays.contains(weekday)) {
            return true;
        }
        if (isFromPark) {
            Calendar today = Calendar.getInstance();
            toMidnight(today);
            return calendar.before(today);
        }
        return false;
    }

    private void moveMonth(int amount) {
        shownMonth.add(Calendar.MONTH, amount);
        update();
        if (onMonthChangeListener != null) {
            onMonthChangeListener.onMonthChanged(month);
        }
    }

    private TextView makeText(String text, int sizeSp) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(COLOR_TEXT);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static int dateKey(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    private static void toMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
