/*
 * Shows the chosen park reservation options in a list and, when the adapter reports a confirm
 * click, totals their cost and books the reservation. newInstance keeps its arguments in static
 * fields rather than an arguments bundle, so every instance reads the values from the latest
 * newInstance call, and that call must come before the view is created. A click goes through
 * onParkConfirmButtonClick to reservPark, which either opens a PaymentFragment whose callback
 * calls reserve or calls reserve at once when the total is zero. reserve posts the options to the
 * server and, on success, shows a message and pops back.
 */
package com.quadazo.ccranch.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.ParkConfirmAdapter;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.Options;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class ParkConfirmFragment extends BaseFragment implements ParkConfirmAdapter.parkConfirmButtonClickListener {

    private static final String ARG_PARAM = "param";
    /**
     * These fields are static, so they outlive the fragment instance and are shared by all
     * instances; each newInstance call overwrites them.
     */
    private static String mParam;
    private static String date, time;
    private static List<Options> confirmOptionsList;
    private RecyclerView parkConfirmRecycler;
    private UserPreferences preferences;
    private TextView confirmButton;
    private static OPA confirmOpaObject;

    private String reservationSlots = "";

    public ParkConfirmFragment() {
    }

    /**
     * The context argument is neither stored nor used, and the fragment gets no arguments bundle,
     * so its data exists only in the static fields set here.
     */
    public static Fragment newInstance(Context context, List<Options> optionsList, String param1, OPA opa, String date_con, String time_con) {
        ParkConfirmFragment fragment = new ParkConfirmFragment();
        mParam = param1;
        confirmOpaObject = opa;
        confirmOptionsList = optionsList;
        date = date_con;
        time = time_con;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.recurring_confirm_fragment_layout, container, false);
    }


    @Override
    public void onStart() {
        super.onStart();
        // The action bar is hidden while this screen is started and shown again in onStop, so the
        // two calls must stay paired; both cast the host to FragmentActivity.
        setTitle("");
        ((FragmentActivity) getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void onStop() {
        super.onStop();
        ((FragmentActivity) getActivity()).getSupportActionBar().show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {


            preferences = UserPreferences.getInstance();
            confirmButton = view.findViewById(R.id.confirm_button);
            parkConfirmRecycler = view.findViewById(R.id.confirm_event_recycler);
            parkConfirmRecycler.setHasFixedSize(true);
            // The third argument reverses the layout, so items are laid out from the bottom of the
            // list upward.
            parkConfirmRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true));
            parkConfirmRecycler.setItemAnimator(new DefaultItemAnimator());
            // The adapter is given the confirm button and this fragment as its listener, and it
            // calls onParkConfirmButtonClick when confirmation is pressed.
            ParkConfirmAdapter adapter = new ParkConfirmAdapter(getContext(), confirmOptionsList, confirmButton, this, mParam, confirmOpaObject);
            parkConfirmRecycler.setAdapter(adapter);

            ImageView imgBackFromDetails = view.findViewById(R.id.ivBackFromDetails);
            imgBackFromDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popFragment();
                }
            });
        } catch (Exception e) {
            // Any failure while wiring the view is only printed, which can leave the screen partly
            // set up.
            e.printStackTrace();
        }
    }

    /**
     * detailModelList is passed on, but reservPark totals only the option list held by opaData.
     */
    @Override
    public void onParkConfirmButtonClick(List<Options> detailModelList, String parkId, OPA opaData) {
        reservPark(detailModelList, parkId, opaData);
    }

    private void reservPark(List<Options> detailModelList, final String parkId, final OPA opaData) {
        double totalPrice = 0;

        // Only non-default options count, and a null or empty total is skipped. Example:
        // non-default totals "10.0" and "2.5" plus a default option give 12.5 before the base
        // price.
        for (int i = 0; i < opaData.getReservation_optionslist().size(); i++) {

            if (!opaData.getReservation_optionslist().get(i).isDefault() && opaData.getReservation_optionslist().get(i).getTotalAmount() != null && !opaData.getReservation_optionslist().get(i).getTotalAmount().equalsIgnoreCase("")) {
                totalPrice += Double.parseDouble(opaData.getReservation_optionslist().get(i).getTotalAmount().trim());
            }
        }
        // A base price that is empty or exactly "0" adds nothing, and the else-if branch leaves
        // the total unchanged. Example: a price of "5" turns 12.5 into 17.5.
        if (!TextUtils.isEmpty(opaData.getReservation_price()) && !opaData.getReservation_price().equalsIgnoreCase("0")) {

            totalPrice += Double.parseDouble(opaData.getReservation_price().trim());
        } else if (TextUtils.isEmpty(opaData.getReservation_price()) || opaData.getReservation_price().equalsIgnoreCase("0")) {
            totalPrice += 0;
        }

        // A non-zero total goes through payment first. Math.round returns the nearest whole number
        // in the same unit, so 17.5 becomes 18. A zero total books directly.
        if (totalPrice != 0) {
            PaymentFragment paymentFragment = PaymentFragment.newInstance();
            // Rounded to the nearest whole cent, so 12.99 is charged as 13.
            paymentFragment.setAmount(Math.round(totalPrice));
            paymentFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                @Override
                public void onClick() {
                    // Here date and time are the static fields set by newInstance.
                    reserve(parkId, date, time, opaData);
                }
            });
            paymentFragment.show(getChildFragmentManager(), paymentFragment.getClass().getSimpleName());

        } else {
            reserve(parkId, date, time, opaData);
            Log.e("Reserve without price: ", "true");
        }


    }

    /**
     * Builds {"options": {type: quantity}} from the non-default options, including those whose
     * quantity is 0, and a repeated type name overwrites the earlier entry. Example: a non-default
     * "Grill" at 1 plus a default option gives {"options":{"Grill":1}}.
     */
    public JsonObject getReserveObject(OPA opaData) {
        JsonObject reserObj = new JsonObject();
        JsonObject optionsObj = new JsonObject();
        for (int i = 0; i < opaData.getReservation_optionslist().size(); i++) {

            if (!opaData.getReservation_optionslist().get(i).isDefault()) {
                optionsObj.addProperty(opaData.getReservation_optionslist().get(i).getType(), opaData.getReservation_optionslist().get(i).getQuantity());
            }
        }
        reserObj.add("options", optionsObj);
        return reserObj;
    }

    /**
     * The date parameter shadows the static field, so the success check below reads the value that
     * was passed in.
     */
    private void reserve(String parkId, final String date, String time, OPA opaData) {
        final FragmentActivity mActivity;
        // The host is cast to DetailActivity whenever it is not MainActivity, and the chosen
        // activity is handed to ApiCallback.
        if (getActivity() instanceof MainActivity) {
            mActivity = (MainActivity) getActivity();
        } else {
            mActivity = (DetailActivity) getActivity();
        }

        // The loader is hidden again in both onSuccess and onFailure.
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.ReservePark(parkId, date, time, getReserveObject(opaData));
        call.enqueue(new ApiCallback<ResponseBody>(mActivity) {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                showLoader(false);
                try {
                    // The body can be read only once. A missing success key or reservation.state
                    // throws JSONException, which is caught below.
                    JSONObject result = new JSONObject(responseBody.string());
                    if (result.getBoolean("success")) {

                        // An approved state and any other state differ only in the message shown;
                        // both are treated as success.
                        if (result.getJSONObject("reservation").getString("state").equalsIgnoreCase("approved")) {
                            CommonUtils.showToastDialog(getString(R.string.reservationApproved), getContext());
                        } else {
                            CommonUtils.showToastDialog(getString(R.string.reservationPlaceSucess), getContext());
                        }


                        // Navigation happens only when date and mParam are both set. In
                        // MainActivity with more than one back stack entry, the smart button flag
                        // is raised and two pops are made. DetailActivity returns to its root.
                        if (date != null && mParam != null) {
                            if (getActivity() instanceof MainActivity) {
                                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
                                    SmartButtonEventHandler.isSmartButtonPressed = true;
                                    popFragment();
                                    popFragment();
                                } else
                                    popFragment();
                            } else if (getActivity() instanceof DetailActivity) {
                                popToRootFragment();
                            } else {
                                popFragment();
                            }
                        }
                    }
                } catch (Resources.NotFoundException e) {
                    // Errors are only printed; the loader is already hidden and the screen stays
                    // open.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // ApiCallback's own onFailure runs first, and then the loader is hidden.
                super.onFailure(call, t);
                showLoader(false);
            }
        });


    }
}
