/*
 * Lists bookable time slots for one id on one date and lets the user reserve or cancel a slot.
 * onCreateView copies the arguments into fields. onViewCreated then fetches either plain
 * reservation slots or service slots, depending on isService, and fills a RecyclerView through
 * PAReservationAdapter or shows a no-data text. The adapter calls back into reserveParkbydate and
 * CancelReservationofPark. A reservation goes to ParkReserveFragment when the OPA has options;
 * otherwise it may pass through a PaymentFragment dialog before the reserve request. After a
 * successful reserve or cancel, the slot list is fetched again and a dialog reports the result.
 */
package com.quadazo.ccranch.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.PAReservationAdapter;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.Options;
import com.quadazo.ccranch.model.ReservationModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.ui.CustomFonts.TextViewRegular;
import com.quadazo.ccranch.utils.CommonUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class PAReservationFragment extends BaseFragment implements
        PAReservationAdapter.Reserveparkbydate {

    private final String TAG = PAReservationFragment.class.getSimpleName();
    public static String userid = "";
    RecyclerView recyclerView;

    private TextViewRegular tvNodata;
    PAReservationAdapter mAdapter;
    ReservationModel reservationModel;

    /**
     * Starts as an empty OPA so that the option and price checks have an object when no arguments
     * are passed; a bundle replaces it with its "data" entry.
     */
    OPA opa = new OPA();
    private String date;
    private String pid;
    private String sid;
    /**
     * Boxed flag set only when arguments exist. It chooses between plain slots and service slots,
     * and between the matching reserve requests.
     */
    Boolean isService;
    /**
     * Service price and duration, read only for service bookings. An amount of 0 means the service
     * is booked without the payment dialog.
     */
    private int amount;
    private int duration;

    public static PAReservationFragment newInstance() {
        return new PAReservationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            opa = (OPA) bundle.getSerializable("data");
            date = bundle.getString("date");
            pid = bundle.getString("id");
            isService = bundle.getBoolean("isService");
            // The service id, price and duration are read only for service bookings. For plain
            // bookings sid stays null and amount stays 0.
            if(isService){
                sid = bundle.getString("sid");
                amount= bundle.getInt("amount");
                duration = bundle.getInt("duration");
            }
        }
        return inflater.inflate(R.layout.fragment_pareservation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        tvNodata = (TextViewRegular) view.findViewById(R.id.fragment_reservation_tv_nodata);
        tvNodata.setVisibility(View.GONE);

        // Nothing is fetched unless both a date and an id are present. Service mode also needs a
        // service id; otherwise no request is made and the no-data text stays hidden.
        if (date != null && pid != null) {
            if(!isService) {
                getDates(date, pid);
            }
            else{
                if(sid!= null){
                    getServiceDate(date, pid, sid);
                }
            }
        }
    }

    /**
     * Requests the plain reservation slots for the id and date. Each success builds a new adapter,
     * so a refetch after reserving or cancelling replaces the whole list. An empty slot list hides
     * the list and shows the no-data text instead.
     */
    public void getDates(String date, String pid) {
        // Casts to one of the two host activities so that ApiCallback receives a FragmentActivity;
        // any host that is not a MainActivity is cast as a DetailActivity.
        FragmentActivity mActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : (DetailActivity) getActivity();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ReservationModel> call = apiService.getReservations(pid, date);
        call.enqueue(new ApiCallback<ReservationModel>(mActivity) {
            @Override
            public void onSuccess(ReservationModel reservationModel) {
                if (reservationModel.getTimeSlots().size() > 0) {
                    // The adapter gets the fragment's pid field rather than the method parameter;
                    // every call in this class passes that same field.
                    mAdapter = new PAReservationAdapter(getActivity(), reservationModel, PAReservationFragment.this.pid);
                    mAdapter.setListner(PAReservationFragment.this);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    recyclerView.setAdapter(mAdapter);
                    recyclerView.setVisibility(View.VISIBLE);
                    tvNodata.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    tvNodata.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Follows the same flow as getDates, but asks for service time slots, which also need the
     * service id.
     */
    public void getServiceDate(String date, String pid, String sid) {
        FragmentActivity mActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : (DetailActivity) getActivity();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ReservationModel> call = apiService.getServiceTimeSlots(pid, date, sid);
        call.enqueue(new ApiCallback<ReservationModel>(mActivity) {
            @Override
            public void onSuccess(ReservationModel reservationModel) {
                if (reservationModel.getTimeSlots().size() > 0) {
                    mAdapter = new PAReservationAdapter(getActivity(), reservationModel, PAReservationFragment.this.pid);
                    mAdapter.setListner(PAReservationFragment.this);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    recyclerView.setAdapter(mAdapter);
                    recyclerView.setVisibility(View.VISIBLE);
                    tvNodata.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    tvNodata.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void reserveParkbydate(String DateID, String cdate, String time) {
        if (opa.getReservation_optionslist() != null && opa.getReservation_optionslist().size() > 0) {
            Fragment mFragment = ParkReserveFragment.newInstance(DateID, cdate, opa, time);
            getActivity().getSupportFragmentManager();
            // Hides this fragment and replaces the full-size container with ParkReserveFragment,
            // tagged by its class name; pushFragment is then handed to post.
            final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.hide(this);
            transaction.replace(((FragmentActivity) getActivity()).getFullContainerId(), mFragment, mFragment.getClass().getSimpleName());
            transaction.commit();

            post(new Runnable() {
                @Override
                public void run() {
                    pushFragment(mFragment, false);
                }
            });
        } else {
            reservpark(DateID, cdate, time);
        }
    }

    private void reservpark(String DateID, String cdate, String time) {
        // Plain bookings are priced from the OPA's reservation price plus its option totals;
        // service bookings use the amount from the arguments.
        if (!isService) {
            // An empty price or the exact string "0" books directly without the payment dialog; a
            // string such as "0.00" does not equal "0", so it still opens the dialog.
            if (!TextUtils.isEmpty(opa.getReservation_price()) && !opa.getReservation_price().equalsIgnoreCase("0")) {
                double totalOptionalPay = 0.0;

                if (opa.getReservation_optionslist() != null && opa.getReservation_optionslist().size() > 0) {
                    for (int i = 0; i < opa.getReservation_optionslist().size(); i++) {
                        // Null or blank option totals are skipped; any other total must parse as a
                        // double, or parseDouble throws.
                        if (opa.getReservation_optionslist().get(i).getTotalAmount() != null && !opa.getReservation_optionslist().get(i).getTotalAmount().equalsIgnoreCase(""))
                            totalOptionalPay = totalOptionalPay + Double.parseDouble(opa.getReservation_optionslist().get(i).getTotalAmount().trim());
                    }
                }
                // For a price of "10.50" and option totals "2.25" and "1.00", totalprice is 13.75.
                double totalprice = Double.parseDouble(opa.getReservation_price().trim()) + totalOptionalPay;

                PaymentFragment mFragment = PaymentFragment.newInstance();
                // The double is cast through int, which drops the fraction, so 13.75 reaches the
                // dialog as 13.
                mFragment.setAmount((long) (int) totalprice);
                // reservepark runs from the dialog's reserve click, not here, so the request is
                // sent only after that click.
                mFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                    @Override
                    public void onClick() {
                        reservepark(DateID, cdate, time);
                    }
                });
                mFragment.show(getChildFragmentManager(), mFragment.getClass().getSimpleName());

            } else {
                reservepark(DateID, cdate, time);
            }
        } else {
            // For services, a non-zero amount opens the payment dialog, and its reserve click
            // sends reserveServicepark with the stored sid; an amount of zero books at once.
            if (amount!= 0) {
                PaymentFragment mFragment = PaymentFragment.newInstance();
                mFragment.setAmount((long)amount);
                mFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                    @Override
                    public void onClick() {
                        reserveServicepark(DateID, cdate, time, sid);
                    }
                });
                mFragment.show(getChildFragmentManager(), mFragment.getClass().getSimpleName());


            } else {
                reserveServicepark(DateID, cdate, time,sid);
            }

            Log.e("Reserve without price: ", "true");

        }
    }

    @Override
    public void CancelReservationofPark(String BookedPID, String date, String time) {
        cancelreservepark(BookedPID, date, time);
    }

    /**
     * Sends the plain reservation while a loader is shown, and hides the loader on both success
     * and failure. When success is true, it refetches the slots for the same date and shows an
     * approved or placed message based on the reservation's state.
     */
    private void reservepark(final String parkid, final String cdate, String time) {
        FragmentActivity mActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : (DetailActivity) getActivity();
        showLoader(true);
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.ReservePark(parkid, cdate, time);
        call.enqueue(new ApiCallback<ResponseBody>(mActivity) {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                showLoader(false);

                try {
                    // A body with no boolean success, or a successful one with no
                    // reservation.state, throws JSONException here. That exception is only
                    // printed, so no message is shown.
                    JSONObject innerobj = new JSONObject(responseBody.string());

                    if (innerobj.getBoolean("success")) {
                        // The refetch uses the fragment's pid with the reservation date, so the
                        // list reflects the booking.
                        if (cdate != null && pid != null) {
                            getDates(cdate, pid);
                        }
                        String state =innerobj.getJSONObject("reservation").getString("state");
                        if (state.equalsIgnoreCase("approved")) {
                            CommonUtils.showToastDialog(getString(R.string.reservationApproved), getContext());
                        } else {
                            CommonUtils.showToastDialog(getString(R.string.reservationPlaceSucess), getContext());
                        }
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
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                super.onFailure(call, error);
                showLoader(false);
            }
        });
    }

    /**
     * Cancels through CancelReservePark without a loader. On success it reloads plain slots when
     * the date and pid are set and this is not a service list; otherwise it reloads service slots
     * with the stored sid. It then shows the cancelled message.
     */
    private void cancelreservepark(final String parkid, final String cdate, String time) {
        FragmentActivity mActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : (DetailActivity) getActivity();

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.CancelReservePark(parkid, cdate, time);
        call.enqueue(new ApiCallback<ResponseBody>(mActivity) {
            @Override
            public void onSuccess(ResponseBody responseBody) {

                try {
                    JSONObject innerobj = new JSONObject(responseBody.string());
                    if (innerobj.getBoolean("success")) {
                        if (cdate != null && pid != null && !isService) {
                            getDates(cdate, pid);
                        }
                        else{
                            getServiceDate(cdate, pid, sid);
                        }
                        CommonUtils.showToastDialog(getString(R.string.reservationCanceled), getContext());

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Books a service by sending a JSON body {"service_id": sid} together with the id, date and
     * time. The callback refetches service slots and picks its message from reservation.state;
     * non-approved states use reservationSucess rather than reservationPlaceSucess.
     */
    private void reserveServicepark(final String parkid, final String cdate, String time, String sid) {
        FragmentActivity mActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : (DetailActivity) getActivity();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        JsonObject jsonObject= new JsonObject();
        jsonObject.addProperty("service_id", sid);
        Call<ResponseBody> call = apiService.ReserveServicePark(parkid, cdate, time, jsonObject);
        call.enqueue(new ApiCallback<ResponseBody>(mActivity) {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    JSONObject innerobj = new JSONObject(responseBody.string());
                    if (innerobj.getBoolean("success")) {
                        if (cdate!= null && pid!= null) {
                            // Reloads service slots only when the date and the fragment's pid are
                            // both set; the stored sid comes from the outer parameter, which holds
                            // the same value.
                            getServiceDate(cdate, pid, sid);
                        }
                        String state = innerobj.getJSONObject("reservation").getString("state");

                        if (state.equalsIgnoreCase("approved")) {
                            CommonUtils.showToastDialog(getString(R.string.reservationApproved), getContext());
                        } else {
                            CommonUtils.showToastDialog(getString(R.string.reservationSucess), getContext());
                        }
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
    @Override
    public void replacefragment() {


    }

}
