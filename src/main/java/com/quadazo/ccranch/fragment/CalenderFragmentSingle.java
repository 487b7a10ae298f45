/*
 * Shows a single-day calendar for booking a place or a service, and loads the time slots for the
 * tapped day into a list. onCreate reads the place id, the week days, the option data and, for
 * services, the service id, amount and duration from the arguments. onViewCreated wires the views
 * and listeners, then restores any start and end dates stored in shared preferences. Each month
 * change asks the API for reserved-out dates and disables days. A slot tap from the adapter opens
 * the options screen, a payment dialog or a direct booking request, and a successful booking or
 * cancellation reloads that day's slots.
 */
package com.quadazo.ccranch.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applikeysolutions.cosmocalendar.listeners.OnDaySelectListener;
import com.applikeysolutions.cosmocalendar.listeners.OnMonthChangeListener;
import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.model.Month;
import com.applikeysolutions.cosmocalendar.view.CalendarView;
import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.PAReservationAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.Options;
import com.quadazo.ccranch.model.ReservationModel;
import com.quadazo.ccranch.model.ReservedDateModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.ui.CustomFonts.TextViewLight;
import com.quadazo.ccranch.ui.CustomFonts.TextViewRegular;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself as the calendar's day and month listener, the radio group's listener, the reset
 * view's click listener and, on each slot load, the adapter's reserve and cancel callback. So the
 * same instance receives every user action and every callback.
 */
public class CalenderFragmentSingle extends BaseFragment
        implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener,
        OnDaySelectListener,
        OnMonthChangeListener, PAReservationAdapter.Reserveparkbydate {

    /**
     * Shared-preference keys for the chosen dates. The values are strings formatted with
     * DATE_FORMATE, or "" once cleared.
     */
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    /**
     * Weekday, a line break, then month name and day, with no year field. It both formats dates
     * for the radio buttons and parses stored values back in onViewCreated.
     */
    private static final String DATE_FORMATE = "EEEE\nMMMM dd";
    PAReservationAdapter mAdapter;
    /**
     * Read from the "days" argument and passed unchanged to calendarView.setWeekofDays.
     */
    ArrayList<String> days = new ArrayList<>();
    /**
     * Holds the latest reserved-date response. It is replaced on every month response and is null
     * when the body is null, which setMonths checks before use.
     */
    ReservedDateModel model = new ReservedDateModel();
    /**
     * Epoch milliseconds of each day the calendar must block. The empty initial set is handed to
     * the calendar in onViewCreated, and setMonths swaps in a new set per month.
     */
    Set<Long> disabledDays = new HashSet<>();
    private final String TAG = CalenderFragmentSingle.class.getSimpleName();
    /**
     * Rebuilt by getReserveObject as option id and quantity pairs, such as "3:2-5:1".
     */
    private String reservationSlots = "";
    private RadioGroup dateRadioGroup;
    private RadioButton startdate;
    private ImageView imgClose;
    private CalendarView calendarView;
    /**
     * Both stay null until a day is tapped or stored dates are restored. The range logic in
     * onDayChange branches on which of them is null.
     */
    private Calendar startCalender;
    private Calendar endCalender;
    private SimpleDateFormat dateFormat;
    private Calendar todayCalender;
    /**
     * Supplies the reservation price and option list used by reserveParkbydate, reservPark and
     * getReserveObject, and is passed on to ParkReserveFragment.
     */
    private OPA oPA;
    private TextViewRegular txtReset;
    private String pid;
    private String sid;
    /**
     * Service price from the arguments, set only when isService is true. Zero books without a
     * payment dialog.
     */
    private int amount;
    private int duration;
    private RecyclerView timesRecyclerView;
    private LinearLayout timeTablesLayout;
    private TextViewRegular noTimesAvailableMessage;
    private UserPreferences preferences;
    private TextViewLight resetParkCalendarPage;
    /**
     * Boxed flag from the "isService" argument. It selects the service paths (service slots,
     * service booking) over the place paths throughout.
     */
    Boolean isService;

    public CalenderFragmentSingle() {

    }

    /**
     * Attaches no arguments, so onCreate leaves pid, oPA, days and the service fields unset unless
     * arguments are added before the fragment is created.
     */
    public static CalenderFragmentSingle newInstance() {
        return new CalenderFragmentSingle();
    }

    /**
     * Empty body for the adapter callback; nothing happens here when the adapter calls it.
     */
    @Override
    public void replacefragment() {

    }

    @Override
    public void onMonthChanged(Month month) {
        // Derives the month string from the month's first day, so the request always covers the
        // month now shown rather than a tapped day.
        String finalMonth = CommonUtils.getNumberofMonthFromMonthStr(month.getFirstDay().getCalendar().getTime());
        Log.e("MonthScrolled", "onMonthChanged: " + finalMonth);
        setMonths(pid, finalMonth, sid, month);
    }

    /**
     * Runs asynchronously and uses the captured month in the callback, so a late response still
     * disables days of the month it was requested for. On failure the calendar keeps its previous
     * disabled set.
     */
    private void setMonths(String pid, String finalMonth, String sid, Month month) {
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.getReservedDateByMonths(pid, finalMonth, sid).enqueue(new Callback<ReservedDateModel>() {
            @Override
            public void onResponse(Call<ReservedDateModel> call, Response<ReservedDateModel> response) {
                // A fresh set replaces the previous one, so blocked days from a month shown
                // earlier are not carried into this month's set.
                disabledDays = new HashSet<>();
                model = response.body();
                Date beforeDate = CommonUtils.getDateBeforetheSelectedWeek(preferences.getVisible_place_calendar_weeks());
                // Days beyond the visible weeks are always disabled; earlier days only when reserved out
                for (int i = 0; i < month.getDays().size(); i++) {
                    Day day = month.getDays().get(i);
                    // With reserved dates present, a day is disabled when it is on or after the
                    // cutoff, or before it and listed. For example, with a cutoff day and one
                    // listed day earlier in the month, the listed day plus every day from the
                    // cutoff on are disabled. With an empty or missing list, only the days from
                    // the cutoff on are disabled.
                    if (model != null && model.getReservedOutDates() != null && model.getReservedOutDates().size() > 0) {
                        if (day.getCalendar().getTime().before(beforeDate)) {
                            // Matching is by string, so CommonUtils.convertedDate must produce the
                            // same text form as getReservedOutDatesString holds.
                            if (model.getReservedOutDatesString().contains(CommonUtils.convertedDate(day.getCalendar()))) {
                                disabledDays.add(day.getCalendar().getTime().getTime());
                            }
                        } else {
                            disabledDays.add(day.getCalendar().getTime().getTime());
                        }
                    } else if (!day.getCalendar().getTime().before(CommonUtils.getDateBeforetheSelectedWeek(
                            preferences.getVisible_place_calendar_weeks()))) {
                        disabledDays.add(day.getCalendar().getTime().getTime());
                    }
                }
                // Pushes the rebuilt set to the calendar; until this callback runs, the calendar
                // shows the previous blocking.
                calendarView.setDisabledDays(disabledDays);
            }

            @Override
            public void onFailure(Call<ReservedDateModel> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public void reserveParkbydate(final String id, final String date, final String time) {
        if (oPA.getReservation_optionslist() != null && oPA.getReservation_optionslist().size() > 0) {
            ParkReserveFragment parkReserveFragment = ParkReserveFragment.newInstance(id, date, oPA, time);
            getActivity().getSupportFragmentManager();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // Four animations cover entering, exiting and the matching pop transitions, so going
            // back flips the card the other way.
            ft.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
            // Requires the host to be the app's FragmentActivity, whose full container is
            // replaced, covering this screen.
            ft.replace(((FragmentActivity) getActivity()).getFullContainerId(), parkReserveFragment, parkReserveFragment.getClass().getSimpleName());
            // The back-stack entry lets Back return to this calendar after the options screen.
            ft.addToBackStack(getClass().getSimpleName());
            ft.commit();
        } else {
            reservPark(id, date, time);
        }
    }


    /**
     * Place bookings charge the reservation price plus each option's total amount. Service
     * bookings charge the amount argument. Either way, a non-zero charge first opens
     * PaymentFragment, and the booking request is sent only from its reserve click.
     */
    private void reservPark(final String id, final String date, final String time) {
        double finalAmount;
        if (!isService) {
            // A price that is empty or exactly "0" books for free; any other text must parse as a
            // double, or parseDouble throws.
            if (!(TextUtils.isEmpty(oPA.getReservation_price()) || (oPA.getReservation_price()).equalsIgnoreCase("0"))) {
                double totalOption = 0;
                if (oPA.getReservation_optionslist() != null && oPA.getReservation_optionslist().size() > 0) {
                    for (int i = 0; i < oPA.getReservation_optionslist().size(); i++) {
                        // Options with null or blank totals add nothing. For example, price "20"
                        // with totals "7.25" and "" gives 27.25, which the dialog shows as 27.
                        if (oPA.getReservation_optionslist().get(i).getTotalAmount() != null
                                && !TextUtils.isEmpty(oPA.getReservation_optionslist().get(i).getTotalAmount()))
                            totalOption = totalOption + Double.parseDouble(oPA.getReservation_optionslist().get(i).getTotalAmount().trim());
                    }
                }
                finalAmount = Double.parseDouble(oPA.getReservation_price().trim()) + totalOption;
                PaymentFragment paymentFragment = PaymentFragment.newInstance();
                // Rounded to the nearest whole cent, so a fraction is not dropped: 40.5 is shown as 41.
                paymentFragment.setAmount(Math.round(finalAmount));
                paymentFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                    @Override
                    public void onClick() {
                        // finalAmount is never reassigned after line 186, so the anonymous class
                        // can capture it; the same rounding as the displayed amount applies.
                        ReservePark(id, date, time, oPA, (int) Math.round(finalAmount));
                    }
                });
                // Shown with the child fragment manager, so the dialog belongs to this fragment's
                // lifecycle.
                paymentFragment.show(getChildFragmentManager(), paymentFragment.getClass().getSimpleName());
            } else {
                ReservePark(id, date, time, oPA, 0);
            }
        } else {
            // Services ignore the option data's price and use only the amount read in onCreate.
            if (amount != 0) {
                PaymentFragment paymentFragment = PaymentFragment.newInstance();
                paymentFragment.setAmount((long) amount);
                paymentFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                    @Override
                    public void onClick() {
                        reserveServicePark(id, date, time, sid, amount);
                    }
                });
                paymentFragment.show(getChildFragmentManager(), paymentFragment.getClass().getSimpleName());
            } else {
                reserveServicePark(id, date, time, sid, 0);
            }
            Log.e("Reserve without price: ", "true");

        }
    }

    @Override
    public void CancelReservationofPark(String id, String date, String time) {
        // Adapter callback for cancelling a slot; it forwards unchanged to CancelReservePark.
        CancelReservePark(id, date, time);
    }

    /**
     * The host must be MainActivity or otherwise DetailActivity, or the cast throws. The chosen
     * activity is handed to ApiCallback. The request sends only the park id, date and time.
     */
    private void ReservePark(final String parkid, final String date, String time, OPA oPA, int amount) {
        FragmentActivity activity;
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        } else {
            activity = (DetailActivity) getActivity();
        }
        // The loader is hidden again in both onSuccess and onFailure so it cannot stay on screen.
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.ReservePark(parkid, date, time).enqueue(new ApiCallback<ResponseBody>(activity) {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                showLoader(false);
                try {
                    JSONObject result = new JSONObject(responseBody.string());
                    // On success, the slots for the booked date are fetched again so the list
                    // reflects the new booking. The message shown depends on whether
                    // reservation.state is "approved".
                    if (result.getBoolean("success")) {
                        if (date != null && pid != null) {
                            getDates(date, pid);
                        }
                        // getJSONObject and getString throw JSONException when "reservation" or
                        // "state" is missing. That is caught below, after the slot reload has
                        // already started.
                        if (result.getJSONObject("reservation").getString("state").equalsIgnoreCase("approved"))
                            CommonUtils.showToastDialog(getString(R.string.reservationApproved), getContext());
                        else
                            CommonUtils.showToastDialog(getString(R.string.reservationPlaceSucess), getContext());
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    /**
     * Builds a JSON body with an empty service_id and an "options" object. Nothing in this class
     * calls it, but it also rewrites the reservationSlots field as a side effect.
     */
    public JsonObject getReserveObject(OPA oPA, int amount) {
        reservationSlots = "";
        JsonObject postParam = new JsonObject();
        postParam.addProperty("service_id", "");
        JsonObject jsonObject = new JsonObject();
        // fran_check is added as the text "true" whenever a non-zero amount is passed.
        if (amount != 0)
            jsonObject.addProperty("fran_check", "true");
        if (oPA.getReservation_optionslist() != null) {
            for (int j = 0; j < (oPA.getReservation_optionslist()).size(); j++) {
                // Default options are left out of both the JSON and reservationSlots.
                if (!oPA.getReservation_optionslist().get(j).isDefault()) {

                    {
                        // Each option becomes a property named by its type with an integer
                        // quantity, so two options of the same type keep only the later value. A
                        // non-numeric quantity throws NumberFormatException.
                        jsonObject.addProperty((oPA.getReservation_optionslist()).get(j).getType(), Integer.valueOf((oPA.getReservation_optionslist()).get(j).getQuantity()));
                        // Pairs are joined with "-" based on the index in the whole option list.
                        // For example, non-default options with id 3 qty 2 and id 5 qty 1 give
                        // "3:2-5:1".
                        if (j < (oPA.getReservation_optionslist()).size() - 1)
                            reservationSlots = reservationSlots + oPA.getReservation_optionslist().get(j).getId() + ":" + oPA.getReservation_optionslist().get(j).getQuantity() + "-";
                        else
                            reservationSlots = reservationSlots + oPA.getReservation_optionslist().get(j).getId() + ":" + oPA.getReservation_optionslist().get(j).getQuantity();
                    }
                }
            }
            // Both branches attach "options", so the body has the key even when there is no option
            // list (then it is empty).
            postParam.add("options", jsonObject);

        } else
            postParam.add("options", jsonObject);
        return postParam;
    }

    /**
     * Cancels a booked slot, with the same host-activity rule and loader handling as ReservePark.
     */
    private void CancelReservePark(final String parkid, final String date, String time) {
        FragmentActivity activity;
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        } else {
            activity = (DetailActivity) getActivity();
        }
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.CancelReservePark(parkid, date, time).enqueue(new ApiCallback<ResponseBody>(activity) {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                showLoader(false);
                try {
                    JSONObject result = new JSONObject(responseBody.string());
                    if (result.getBoolean("success")) {
                        // Place slots reload only when date and pid are set and this is not a
                        // service. Every other case, including a null date or pid, goes to
                        // getServiceDate.
                        if (date != null && pid != null && !isService) {
                            getDates(date, pid);
                        } else {
                            getServiceDate(date, pid, sid);
                        }
                        CommonUtils.showToastDialog(getString(R.string.reservationCanceled), getContext());
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    /**
     * Posts a body holding only service_id. No loader is shown and onFailure is not overridden, so
     * only ApiCallback's own failure handling runs.
     */
    private void reserveServicePark(final String parkid, final String date, String time, String sid, int amount) {

        FragmentActivity activity;
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        } else {
            activity = (DetailActivity) getActivity();
        }
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        JsonObject postParam = new JsonObject();
        // sid comes from the parameter, which callers pass from the field read in onCreate.
        postParam.addProperty("service_id", sid);
        apiInterface.ReserveServicePark(parkid, date, time, postParam).enqueue(new ApiCallback<ResponseBody>(activity) {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    JSONObject result = new JSONObject(responseBody.string());
                    if (result.getBoolean("success")) {
                        // On success the service slots for the booked date are reloaded, then the
                        // approved or placed message is chosen as in ReservePark.
                        if (date != null && pid != null) {
                            getServiceDate(date, pid, sid);
                        }
                        if (result.getJSONObject("reservation").getString("state").equalsIgnoreCase("approved"))
                            CommonUtils.showToastDialog(getString(R.string.reservationApproved), getContext());
                        else
                            CommonUtils.showToastDialog(getString(R.string.reservationPlaceSucess), getContext());
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Declares a one-method callback taking a Day; it is not implemented by this class.
     */
    public interface isFirestime {
        void isFirsttimeRange(Day day);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout whose views onViewCreated looks up by id.
        return inflater.inflate(R.layout.fragment_calender_singleselection, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments nothing here is set, and isService stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            oPA = (OPA) bundle.getSerializable("data");
            pid = bundle.getString("id");
            // The cast assumes the argument was stored as an ArrayList of strings.
            days = (ArrayList<String>) bundle.getSerializable("days");
            // getBoolean returns false when the key is absent, so only an explicit true reads the
            // service fields.
            isService = bundle.getBoolean("isService");
            if (isService) {
                sid = bundle.getString("sid");
                amount = bundle.getInt("amount");
                duration = bundle.getInt("duration");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The reset menu item clears both stored dates before popping, so a reopened calendar
        // starts without restored dates.
        switch (item.getItemId()) {
            case R.id.menu_search_reset:
                storeDateInPreference(getContext(), START_DATE, "");
                storeDateInPreference(getContext(), END_DATE, "");
                popFragment();
                return true;
        }
        return false;
    }


    /**
     * Fixes the setup order: preferences must be assigned here before any month callback reaches
     * setMonths, which reads the visible week count from it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Calendar View");
        preferences = UserPreferences.getInstance();
        calendarView = (CalendarView) view.findViewById(R.id.fragment_calender_cv);
        dateRadioGroup = (RadioGroup) view.findViewById(R.id.fragment_calender_rg_date);
        startdate = (RadioButton) view.findViewById(R.id.fragment_calender_rb_start_date);
        imgClose = (ImageView) view.findViewById(R.id.fragment_calander_iv_close);
        timesRecyclerView = (RecyclerView) view.findViewById(R.id.times_recycler_view);
        noTimesAvailableMessage = (TextViewRegular) view.findViewById(R.id.no_times_message);
        resetParkCalendarPage = (TextViewLight) view.findViewById(R.id.reset_park_page);
        timeTablesLayout = (LinearLayout) view.findViewById(R.id.time_table_layout);

        // Uses the default locale, so stored dates are written and parsed with the same locale
        // only while the device locale is unchanged.
        dateFormat = new SimpleDateFormat(DATE_FORMATE, Locale.getDefault());
        todayCalender = Calendar.getInstance();

        calendarView.setOnDaySelectedListener(this);
        // 0: single day selection
        calendarView.setSelectionType(0);
        calendarView.setOnMonthChangeListener(this);
        // Starts the calendar on the still-empty set; the first month response fills in the real
        // blocked days.
        calendarView.setDisabledDays(disabledDays);
        calendarView.setWeekofDays(days);
        calendarView.setIsFromPark(true);
        dateRadioGroup.setOnCheckedChangeListener(this);

        String sdate = getDateInPreference(getContext(), START_DATE);
        String edate = getDateInPreference(getContext(), END_DATE);
        // Restoring needs both keys non-empty. A single-day tap stores only START_DATE, and
        // END_DATE is written only by setDate's end branch.
        if (!TextUtils.isEmpty(sdate) && !TextUtils.isEmpty(edate)) {
            try {
                // A ParseException stops the restore at whichever step failed, and it is only
                // logged.
                Date date = dateFormat.parse(sdate);
                Date end = dateFormat.parse(edate);
                if (startCalender == null)
                    startCalender = Calendar.getInstance();
                startCalender.setTime(date);
                dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);

                if (endCalender == null)
                    endCalender = Calendar.getInstance();

                endCalender.setTime(end);
                dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);

                // Redraws the calendar once both dates and radio buttons have been set.
                calendarView.update();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        resetParkCalendarPage.setOnClickListener(this);
        // The close icon has its own listener rather than going through onClick. It pops the
        // screen and then raises the global smart-button flag.
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
                SmartButtonEventHandler.isSmartButtonPressed = true;
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    /**
     * Writes a chosen date to the radio button's text and to preferences, then toggles that day in
     * the selection manager. It returns at once when the view is gone, so a late call after
     * teardown does nothing.
     */
    private void setDate(int checkedId, Day day, boolean fromSelection) {
        if (getView() == null)
            return;

        RadioButton radioButton = (RadioButton) getView().findViewById(checkedId);
        switch (checkedId) {
            case R.id.fragment_calender_rb_start_date:
                if (startCalender != null) {
                    if (fromSelection) {
                        // A new start clears earlier selections first, so only the days toggled
                        // after this stay marked.
                        calendarView.getSelectionManager().clearSelections();
                        calendarView.update();
                    }
                    String text = dateFormat.format(startCalender.getTime());
                    radioButton.setText(text);
                    storeDateInPreference(getContext(), START_DATE, text);
                    calendarView.getSelectionManager().toggleDay(day, false);
                    // After a start is set, the end button is checked so the next tap in range
                    // mode fills the end.
                    dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                }
                break;
            case R.id.fragment_calender_rb_end_date:
                if (endCalender != null) {
                    final String endDate = dateFormat.format(endCalender.getTime());
                    radioButton.setText(endDate);
                    storeDateInPreference(getContext(), END_DATE, endDate);
                    // The end day is toggled only for tap-driven calls, which passes false for the
                    // fromSelection flag and skips the toggle on restore.
                    if (fromSelection)
                        calendarView.getSelectionManager().toggleDay(day, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * apply() writes in the background, so a read straight after may see the new value in memory
     * before it reaches disk. Static so other screens can clear the same keys.
     */
    public static void storeDateInPreference(final Context context, final String key, final String value) {
        context.getSharedPreferences("com.example.ibis.android.app.UserPreferences.PREFERENCES", Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply();
    }

    /**
     * Returns "" for a missing key, which is what the empty checks in onViewCreated rely on.
     */
    public static String getDateInPreference(final Context context, final String key) {
        return context.getSharedPreferences("com.example.ibis.android.app.UserPreferences.PREFERENCES", Context.MODE_PRIVATE)
                .getString(key, "");
    }


    @Override
    public void onClick(View v) {
        // Of these ids, only reset_park_page is registered with this listener in onViewCreated.
        // Any of them clears both stored dates, hides the slot table and raises the smart-button
        // flag.
        switch (v.getId()) {
            case R.id.fragment_calander_iv_close:
            case R.id.fragment_calander_tv_reset:
            case R.id.reset_park_page:
                storeDateInPreference(getContext(), START_DATE, "");
                storeDateInPreference(getContext(), END_DATE, "");
                timeTablesLayout.setVisibility(View.GONE);
                SmartButtonEventHandler.isSmartButtonPressed = true;
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The logo and toolbar are hidden only when hosted by MainActivity; other hosts are left
        // as they are.
        if (getActivity() instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showLogoTitle(false);
            mainActivity.showHideToolBar(false);
        }
    }

    /**
     * Calendar tap handler. In range mode, type 2, it orders the tapped day against the stored
     * start and end. Otherwise it stores the day as the start and loads its slots.
     */
    @Override
    public void onDayChange(Day selectedDay) {
        Log.i("Rushabh", "onDayChange: ");
        Calendar calendar = selectedDay.getCalendar();
        // The date parts are read first because the tapped Calendar may become startCalender or
        // endCalender. In the branches that keep an existing Calendar, only these fields are
        // copied in, and its time of day is kept.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        // 2: range selection
        if (calendarView.getSelectionType() == 2) {
            // With the start button checked: a tap after the end moves the old end to start and
            // the tap to end. A tap before the end becomes the new start. With no end, a tap after
            // today becomes the end. Anything else is taken as the start.
            switch (dateRadioGroup.getCheckedRadioButtonId()) {
                case R.id.fragment_calender_rb_start_date: {
                    if (endCalender != null && calendar.getTime().after(endCalender.getTime())) {
                        // Built before the fields are reassigned, so it still wraps the old end
                        // date.
                        Day firstDay = new Day(endCalender);
                        startCalender = null;
                        startCalender = endCalender;
                        dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                        setDate(R.id.fragment_calender_rb_start_date, firstDay, true);

                        endCalender = null;
                        endCalender = calendar;
                        endCalender.set(Calendar.DAY_OF_MONTH, day);
                        endCalender.set(Calendar.MONTH, month);
                        endCalender.set(Calendar.YEAR, year);
                        dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                        setDate(R.id.fragment_calender_rb_end_date, selectedDay, true);
                    } else if (endCalender != null && calendar.getTime().before(endCalender.getTime())) {
                        Day firstDay = new Day(endCalender);
                        dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                        setDate(R.id.fragment_calender_rb_end_date, firstDay, true);

                        startCalender = null;
                        startCalender = calendar;
                        startCalender.set(Calendar.DAY_OF_MONTH, day);
                        startCalender.set(Calendar.MONTH, month);
                        startCalender.set(Calendar.YEAR, year);
                        dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                        setDate(R.id.fragment_calender_rb_start_date, selectedDay, false);
                    } else if (endCalender == null && calendar.getTime().after(todayCalender.getTime())) {
                        endCalender = calendar;
                        dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                        setDate(R.id.fragment_calender_rb_end_date, selectedDay, true);
                    } else {
                        if (startCalender == null)
                            startCalender = calendar;
                        startCalender.set(Calendar.DAY_OF_MONTH, day);
                        startCalender.set(Calendar.MONTH, month);
                        startCalender.set(Calendar.YEAR, year);

                        dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                        setDate(R.id.fragment_calender_rb_start_date, selectedDay, true);
                    }
                    break;
                }
                case R.id.fragment_calender_rb_end_date: {
                    // With the end button checked: a tap after the start replaces the end, or
                    // becomes the start when equal to the end. A tap before the start swaps, the
                    // old start becoming the end. A tap equal to the start resets the start. With
                    // no start, a tap before today becomes the start; otherwise the tap is the
                    // end.
                    if (startCalender != null && calendar.getTime().after(startCalender.getTime())) {
                        if (endCalender != null && (calendar.getTime().after(endCalender.getTime())
                                || calendar.getTime().before(endCalender.getTime()))) {
                            Day firstDay = new Day(startCalender);
                            dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                            setDate(R.id.fragment_calender_rb_start_date, firstDay, true);

                            endCalender = null;
                            endCalender = calendar;
                            endCalender.set(Calendar.DAY_OF_MONTH, day);
                            endCalender.set(Calendar.MONTH, month);
                            endCalender.set(Calendar.YEAR, year);
                            dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                            setDate(R.id.fragment_calender_rb_end_date, selectedDay, true);
                        } else if (endCalender != null && calendar.getTime().compareTo(endCalender.getTime()) == 0) {
                            startCalender = null;
                            startCalender = calendar;
                            startCalender.set(Calendar.DAY_OF_MONTH, day);
                            startCalender.set(Calendar.MONTH, month);
                            startCalender.set(Calendar.YEAR, year);
                            dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                            setDate(R.id.fragment_calender_rb_start_date, selectedDay, false);
                        } else {
                            if (endCalender == null)
                                endCalender = calendar;
                            endCalender.set(Calendar.DAY_OF_MONTH, day);
                            endCalender.set(Calendar.MONTH, month);
                            endCalender.set(Calendar.YEAR, year);

                            dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                            onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                            setDate(R.id.fragment_calender_rb_end_date, selectedDay, true);
                        }
                    } else if (startCalender != null && calendar.getTime().before(startCalender.getTime())) {
                        //replace data
                        Day firstDay = new Day(startCalender);
                        endCalender = null;
                        endCalender = startCalender;
                        dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                        setDate(R.id.fragment_calender_rb_end_date, firstDay, true);

                        startCalender = null;
                        startCalender = calendar;
                        startCalender.set(Calendar.DAY_OF_MONTH, day);
                        startCalender.set(Calendar.MONTH, month);
                        startCalender.set(Calendar.YEAR, year);
                        dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                        setDate(R.id.fragment_calender_rb_start_date, selectedDay, false);
                    } else if (startCalender != null && calendar.getTime().compareTo(startCalender.getTime()) == 0) {
                        startCalender = null;
                        startCalender = calendar;
                        startCalender.set(Calendar.DAY_OF_MONTH, day);
                        startCalender.set(Calendar.MONTH, month);
                        startCalender.set(Calendar.YEAR, year);
                        dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                        setDate(R.id.fragment_calender_rb_start_date, selectedDay, false);
                    } else if (startCalender == null && calendar.getTime().before(todayCalender.getTime())) {
                        startCalender = calendar;
                        dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                        setDate(R.id.fragment_calender_rb_start_date, selectedDay, true);
                    } else {
                        if (endCalender == null)
                            endCalender = calendar;
                        endCalender.set(Calendar.DAY_OF_MONTH, day);
                        endCalender.set(Calendar.MONTH, month);
                        endCalender.set(Calendar.YEAR, year);

                        dateRadioGroup.check(R.id.fragment_calender_rb_end_date);
                        onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_end_date);
                        setDate(R.id.fragment_calender_rb_end_date, selectedDay, true);
                    }
                    break;
                }
                default:
                    // With neither button checked, the tapped day is always taken as the start.
                    startCalender = calendar;
                    dateRadioGroup.check(R.id.fragment_calender_rb_start_date);
                    onCheckedChanged(dateRadioGroup, R.id.fragment_calender_rb_start_date);
                    setDate(R.id.fragment_calender_rb_start_date, selectedDay, true);
                    break;
            }
        } else {
            // Single-day path. It keeps the tapped Calendar as the start, shows and stores its
            // display text, and formats a year-month-day string for the slot request.
            startCalender = calendar;
            String text = dateFormat.format(startCalender.getTime());
            // A separate four-digit-year, two-digit-month and two-digit-day pattern is used
            // because DATE_FORMATE has no year.
            String reserveDate = new SimpleDateFormat("yyyy-MM-dd").format(startCalender.getTime());
            startdate.setText(text);
            storeDateInPreference(getContext(), START_DATE, text);
            if (reserveDate != null && pid != null) {
                // Places load by park id and date. Services also need sid, and with sid null
                // nothing is loaded.
                if (!isService)
                    getDates(reserveDate, pid);
                else if (sid != null) {
                    getServiceDate(reserveDate, pid, sid);
                }
            }

        }
    }

    /**
     * Warns the user, clears both stored dates and the calendar selection, then leaves the screen.
     */
    private void clearAll() {
        Toast.makeText(getActivity(), getString(R.string.stradjustdateselectionpopup), Toast.LENGTH_SHORT).show();
        storeDateInPreference(getContext(), START_DATE, "");
        storeDateInPreference(getContext(), END_DATE, "");

        calendarView.clearSelections();
        calendarView.update();
        popFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads the place's slots for one date. A non-empty result gets a new adapter and shows the
     * list. An empty result shows the table with only the no-times message. The response must
     * carry a non-null slot list.
     */
    public void getDates(String date, String id) {
        FragmentActivity activity;
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        } else {
            activity = (DetailActivity) getActivity();
        }
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);

        apiInterface.getReservations(id, date).enqueue(new ApiCallback<ReservationModel>(activity) {
            @Override
            public void onSuccess(ReservationModel reservationModel) {
                showLoader(false);
                if (reservationModel.getTimeSlots().size() > 0) {
                    // The adapter gets the pid field, not the id parameter; the callers in this
                    // class pass pid as id.
                    mAdapter = new PAReservationAdapter(getActivity(), reservationModel, pid);
                    // Routing the adapter back to this fragment is what delivers reserveParkbydate
                    // and CancelReservationofPark.
                    mAdapter.setListner(CalenderFragmentSingle.this);
                    // A new vertical layout manager is set on each load along with the new
                    // adapter, so each reload starts from a fresh list.
                    timesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    timesRecyclerView.setAdapter(mAdapter);
                    timeTablesLayout.setVisibility(View.VISIBLE);
                    timesRecyclerView.setVisibility(View.VISIBLE);
                    noTimesAvailableMessage.setVisibility(View.GONE);
                } else {
                    timeTablesLayout.setVisibility(View.VISIBLE);
                    timesRecyclerView.setVisibility(View.GONE);
                    noTimesAvailableMessage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ReservationModel> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }

        });
    }

    /**
     * Same flow as getDates, but the slots come from the service endpoint with the service id. The
     * table is made visible before the empty check, so the no-times message appears inside it.
     */
    public void getServiceDate(String date, String id, String sid) {
        FragmentActivity activity;
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        } else {
            activity = (DetailActivity) getActivity();
        }
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.getServiceTimeSlots(id, date, sid).enqueue(new ApiCallback<ReservationModel>(activity) {
            @Override
            public void onSuccess(ReservationModel reservationModel) {
                showLoader(false);
                timeTablesLayout.setVisibility(View.VISIBLE);
                // As in getDates, getTimeSlots must not be null, and each non-empty load replaces
                // the adapter.
                if (reservationModel.getTimeSlots().size() > 0) {
                    mAdapter = new PAReservationAdapter(getActivity(), reservationModel, pid);
                    mAdapter.setListner(CalenderFragmentSingle.this);
                    timesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    timesRecyclerView.setAdapter(mAdapter);
                    timesRecyclerView.setVisibility(View.VISIBLE);
                    noTimesAvailableMessage.setVisibility(View.GONE);
                } else {
                    timesRecyclerView.setVisibility(View.GONE);
                    noTimesAvailableMessage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ReservationModel> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }
}
