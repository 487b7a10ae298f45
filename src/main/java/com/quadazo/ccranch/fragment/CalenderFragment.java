/*
 * Lets the user pick a date range on a range-selection calendar. Two radio buttons choose which
 * end the next tapped day sets, and after each tap the check moves to the other end. Both ends
 * live in Calendar fields and are shown on those radio buttons. Search needs both ends set; it
 * writes them through CalenderFragmentSingle's preferences and pops the screen. Reset blanks both
 * the stored strings and the fields, and close only pops.
 */
package com.quadazo.ccranch.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.applikeysolutions.cosmocalendar.listeners.OnDaySelectListener;
import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.view.CalendarView;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.RanchLifeApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The date-range filter of RecurringFragment: the user picks a start and an end day, which are
 * stored as "start_date" and "end_date" in the format RecurringFragment parses ("EEEE\nMMMM dd",
 * the year being the current one). Search and reset are reported to the listener with "SEARCH" or
 * "RESET".
 */
public class CalenderFragment extends BaseFragment implements OnDaySelectListener, View.OnClickListener {

    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    /**
     * The pattern has no year: a stored date keeps weekday, month and day only, and readDate adds
     * the current year when parsing it back.
     */
    private static final String DATE_FORMATE = "EEEE\nMMMM dd";

    /**
     * Told which button closed the calendar; the fragment that opened it.
     */
    public interface onConfirmAndResetButtonClickedListener {
        void getCalendarButtonData(String buttonFlag);
    }

    /**
     * Set only in newInstance and not kept in arguments, so a fragment the system recreates has a
     * null listener, which the checks in onClick allow for.
     */
    private onConfirmAndResetButtonClickedListener listener;
    private CalendarView calendarView;
    private RadioGroup dateRadioGroup;
    private RadioButton rbStartDate, rbEndDate;
    /**
     * null means that end has not been chosen yet.
     */
    private Calendar startCalender;
    private Calendar endCalender;
    /**
     * Built with the device locale in onViewCreated; both the shown text and the stored text use
     * it.
     */
    private SimpleDateFormat dateFormat;

    public CalenderFragment() {
        // Required empty public constructor
    }

    public static CalenderFragment newInstance(onConfirmAndResetButtonClickedListener listener) {
        CalenderFragment fragment = new CalenderFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calender, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Calendar View");
        calendarView = view.findViewById(R.id.fragment_calender_cv);
        dateRadioGroup = view.findViewById(R.id.fragment_calender_rg_date);
        rbStartDate = view.findViewById(R.id.fragment_calender_rb_start_date);
        rbEndDate = view.findViewById(R.id.fragment_calender_rb_end_date);
        ImageView imgClose = view.findViewById(R.id.fragment_calander_iv_close);
        TextView txtReset = view.findViewById(R.id.fragment_calander_tv_reset);
        TextView txtSearch = view.findViewById(R.id.fragment_calander_tv_search);

        // Month and weekday names depend on the locale. If a stored value fails to parse under the
        // current locale, readDate returns null and that end shows as unset.
        dateFormat = new SimpleDateFormat(DATE_FORMATE, Locale.getDefault());
        calendarView.setOnDaySelectedListener(this);
        // 2: range selection
        calendarView.setSelectionType(2);

        // A range stored earlier is shown again (in the current year, as RecurringFragment reads
        // it).
        startCalender = readDate(getDateInPreference(getContext(), START_DATE));
        endCalender = readDate(getDateInPreference(getContext(), END_DATE));
        showDates();
        // Start is checked unless only the start is set. With a start but no end, the next tap
        // sets the end; with both set, or neither, it sets the start.
        dateRadioGroup.check(startCalender == null || endCalender != null ? R.id.fragment_calender_rb_start_date : R.id.fragment_calender_rb_end_date);

        imgClose.setOnClickListener(this);
        txtReset.setOnClickListener(this);
        txtSearch.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            // Only a MainActivity host gets these toolbar calls; any other host keeps its toolbar
            // as it is.
            mainActivity.showLogoTitle(false);
            mainActivity.showHideToolBar(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // RecurringFragment blocks a second calendar while this one is open.
        RecurringFragment.isDoublePressedButton = true;
    }

    /**
     * The checked radio button says which end of the range the tapped day sets; a start after the
     * end, or an end before the start, swaps them.
     */
    @Override
    public void onDayChange(Day selectedDay) {
        // Cloned, so the stored end is not the same Calendar object the view's Day holds.
        Calendar calendar = (Calendar) selectedDay.getCalendar().clone();
        // An end needs a start: with no start, a tap sets the start even while End is checked.
        if (dateRadioGroup.getCheckedRadioButtonId() == R.id.fragment_calender_rb_end_date && startCalender != null) {
            // Example: start on day 10, End checked, tap day 5; start becomes day 5 and end
            // becomes day 10.
            if (calendar.before(startCalender)) {
                endCalender = startCalender;
                startCalender = calendar;
            } else {
                endCalender = calendar;
            }
            dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
        } else {
            startCalender = calendar;
            // Example: range from day 10 to day 20, Start checked, tap day 25; start becomes day
            // 25 and the end is cleared, so the next tap picks a new end.
            if (endCalender != null && endCalender.before(startCalender)) {
                endCalender = null;
            }
            dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
        }
        showDates();
    }

    private void showDates() {
        // An unset end shows its placeholder string.
        rbStartDate.setText(startCalender != null ? dateFormat.format(startCalender.getTime()) : getString(R.string.str_start_date));
        rbEndDate.setText(endCalender != null ? dateFormat.format(endCalender.getTime()) : getString(R.string.str_end_date));
    }

    private Calendar readDate(String stored) {
        // Nothing stored, or the blank value that reset writes, means that end is unset.
        if (TextUtils.isEmpty(stored)) return null;
        try {
            // The stored text plus a space and the current year matches this pattern, so the parse
            // gets a full date.
            Date date = new SimpleDateFormat(DATE_FORMATE + " yyyy", Locale.getDefault())
                    .parse(stored + " " + Calendar.getInstance().get(Calendar.YEAR));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable value leaves that end unset instead of failing the screen.
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_calander_tv_search:
                // Nothing is stored and the screen stays open until both ends are set.
                if (startCalender == null || endCalender == null) {
                    Toast.makeText(getActivity(), getString(R.string.str_select_date_range), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The year is dropped when formatting; readDate restores it as the current year.
                storeDateInPreference(getContext(), START_DATE, dateFormat.format(startCalender.getTime()));
                storeDateInPreference(getContext(), END_DATE, dateFormat.format(endCalender.getTime()));
                // The listener applies the range to the list that is shown again when this pops.
                popFragment();
                // With a null listener, the range is still saved and the screen still closes.
                if (listener != null) listener.getCalendarButtonData("SEARCH");
                break;
            case R.id.fragment_calander_tv_reset:
                // Blank values, so both this screen and CalenderFragmentSingle find no range next
                // time.
                storeDateInPreference(getContext(), START_DATE, "");
                storeDateInPreference(getContext(), END_DATE, "");
                startCalender = null;
                endCalender = null;
                // Clears the highlighted range, and update() redraws the calendar without it.
                calendarView.clearSelections();
                calendarView.update();
                // The listener closes this screen on "RESET".
                if (listener != null) listener.getCalendarButtonData("RESET");
                else popFragment();
                break;
            case R.id.fragment_calander_iv_close:
                // Closing leaves the stored range as it was.
                popFragment();
                break;
            default:
                break;
        }
    }

    /**
     * The preferences of CalenderFragmentSingle, so both read the same range.
     */
    public static void storeDateInPreference(final Context context, final String key, final String value) {
        CalenderFragmentSingle.storeDateInPreference(context, key, value);
    }

    public static String getDateInPreference(final Context context, final String key) {
        return CalenderFragmentSingle.getDateInPreference(context, key);
    }
}
