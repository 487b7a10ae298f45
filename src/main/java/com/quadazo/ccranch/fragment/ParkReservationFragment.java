/*
 * Lets the user pick quantities for a park reservation's options, review them and book it. The
 * arguments carry the park id, date, time and an OPA whose option list the plus and minus controls
 * built in add_options edit in place. The continue and close controls switch between the counts
 * panel and a confirm panel that setConfirmData fills from the same list. Confirming totals the
 * cost in reservpark, goes through a PaymentFragment when the total is not zero, and then reserve
 * posts the options to the server. Leaving, either by the close control or after a successful
 * booking, resets the non-default quantities and swaps in PAReservationFragment with the id, date
 * and OPA.
 */
package com.quadazo.ccranch.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.Options;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.ui.CustomFonts.TextViewBold;
import com.quadazo.ccranch.ui.CustomFonts.TextViewLight;
import com.quadazo.ccranch.ui.CustomFonts.TextViewRegular;
import com.quadazo.ccranch.utils.CircleTransform;
import com.quadazo.ccranch.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class ParkReservationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * These are the bundle keys. ARG_PARAM1 to ARG_PARAM3 are reused for PAReservationFragment's
     * arguments in Replacetoprevious.
     */
    private static final String ARG_PARAM1 = "id";
    private static final String ARG_PARAM2 = "date";
    private static final String ARG_PARAM3 = "data";
    private static final String ARG_PARAM4 = "time";
    LinearLayout frame_container_counts, frame_container_confirm;
    private LinearLayout ll_confirm_layout;
    private OPA opa;
    private String pid;
    private String date;
    private String time;
    private FrameLayout default_user_layout;
    private TextViewRegular user_name;
    private TextViewLight follower;
    private ImageView user_icon;
    private TextViewRegular continue_reservation;
    private ImageView close;

    private TextViewRegular txt_confirm_reservation;
    private ImageView confirm_close;
    private RelativeLayout confirm_toolbar, contineue_toolbar;
    private UserPreferences preferences;

    public ParkReservationFragment() {
        // Required empty public constructor
    }


    /**
     * State goes into the arguments bundle, which the framework restores when the fragment is
     * recreated, so the OPA has to be Serializable.
     */
    public static ParkReservationFragment newInstance(String id, String date, OPA data, String time) {
        ParkReservationFragment fragment = new ParkReservationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, id);
        args.putString(ARG_PARAM2, date);
        args.putString(ARG_PARAM4, time);
        args.putSerializable(ARG_PARAM3, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The OPA assigned here is the single object that the counts panel, the confirm panel and
        // the request all read and change.
        if (getArguments() != null) {
            opa = new OPA();
            opa = (OPA) getArguments().getSerializable(ARG_PARAM3);
            date = getArguments().getString(ARG_PARAM2);
            time = getArguments().getString(ARG_PARAM4);
            pid = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_park_reservation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reports this screen under the name "Park Reservation".
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Park Reservation");
        preferences = UserPreferences.getInstance();
        continue_reservation = view.findViewById(R.id.fragment_recurring_search_confirm_reservation);
        txt_confirm_reservation = view.findViewById(R.id.fragment_confirm_reservation);


        confirm_toolbar = view.findViewById(R.id.confirm_toolbar);
        contineue_toolbar = view.findViewById(R.id.contineue_toolbar);
        frame_container_counts = view.findViewById(R.id.frame_container_counts);
        frame_container_confirm = view.findViewById(R.id.frame_container_confirm);
        close = view.findViewById(R.id.fragment_recurring_search_close);
        confirm_close = view.findViewById(R.id.fragment_close);
        ll_confirm_layout = view.findViewById(R.id.ll_confirm_layout);
        default_user_layout = view.findViewById(R.id.default_user_layout);
        user_name = view.findViewById(R.id.user_name);
        follower = view.findViewById(R.id.follower);
        user_icon = view.findViewById(R.id.user_icon);


        // Closing discards the chosen quantities, because Replacetoprevious resets them first.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Replacetoprevious();
            }
        });

        // Switching to the confirm panel rebuilds its rows from the current quantities each time,
        // so changes made on the counts panel appear there.
        continue_reservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contineue_toolbar.setVisibility(View.GONE);
                confirm_toolbar.setVisibility(View.VISIBLE);
                frame_container_counts.setVisibility(View.GONE);
                ll_confirm_layout.setVisibility(View.VISIBLE);
                setConfirmData(opa.getReservation_optionslist());
            }
        });

        confirm_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Going back keeps the quantities, and the counts rows still show them because
                // they were not rebuilt.
                contineue_toolbar.setVisibility(View.VISIBLE);
                confirm_toolbar.setVisibility(View.GONE);

                frame_container_counts.setVisibility(View.VISIBLE);
                ll_confirm_layout.setVisibility(View.GONE);


            }
        });

        setUserData();


        // Confirming from the confirm panel starts the total and payment step.
        txt_confirm_reservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reservpark();
            }
        });
        // This runs last, after the listeners are set. It raises every non-default quantity below
        // 1 to 1, so each such option starts out selected.
        add_options(opa.reservation_optionslist);


    }


    private void setConfirmData(ArrayList<Options> reservation_optionslist) {
        // The container is cleared first so that pressing continue again does not duplicate rows.
        frame_container_confirm.removeAllViews();
        for (int i = 0; i < reservation_optionslist.size(); i++) {

            Options option = reservation_optionslist.get(i);
            // Only non-default options with a positive quantity are listed. Example: one
            // non-default option at 1 and another at 0 give a single row reading "Count: 1".
            if (option.isDefault() || !(option.getQuantity() > 0)) continue;
            // The row is inflated with no parent, so it takes its layout parameters from addView
            // rather than from its XML root.
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.raw_park_reserve, null, false);

            TextViewLight user_tv_count = view.findViewById(R.id.row_paconfirm_user_tv_count);
            TextViewRegular row_paconfirm_tv_name = view.findViewById(R.id.row_paconfirm_tv_name);
            ImageView row_paconfirm_iv_icon = view.findViewById(R.id.row_paconfirm_iv_icon);
            user_tv_count.setText("Count: " + option.getQuantity());
            row_paconfirm_tv_name.setText(option.getType());
            frame_container_confirm.addView(view);
        }
    }

    private void setUserData() {
        user_name.setText(preferences.getName());
        // The picture loads only when a path is stored. resize with onlyScaleDown shrinks only
        // images larger than 512 by 512 and never enlarges smaller ones, and CircleTransform then
        // crops the result round.
        if (!TextUtils.isEmpty(preferences.getProfilePicture())) {
            Picasso.get().load(String.format("%s", preferences.getProfilePicture())).resize(512, 512).onlyScaleDown().transform(new CircleTransform()).config(Bitmap.Config.ARGB_8888).placeholder(R.drawable.ic_account_circle_black).into(user_icon);
        }
        // getFollowers is concatenated as it is, so 12 gives "12 Followers".
        follower.setText(preferences.getFollowers() + " Followers");


    }

    /**
     * Same total as in ParkConfirmFragment: non-default option totals plus the base price. A
     * fraction is rounded to the nearest whole cent.
     */
    private void reservpark() {


        // Example: after add_options, an option with amount "12.50" has total "12.5". With a base
        // price of "20" the sum is 32.5, which Math.round turns into 33. Options set back to 0 by
        // minus have an empty total and are skipped.
        double totalPrice = 0;

        for (int i = 0; i < opa.getReservation_optionslist().size(); i++) {

            if (!opa.getReservation_optionslist().get(i).isDefault() && opa.getReservation_optionslist().get(i).getTotalAmount() != null && !opa.getReservation_optionslist().get(i).getTotalAmount().equalsIgnoreCase("")) {
                totalPrice += Double.parseDouble(opa.getReservation_optionslist().get(i).getTotalAmount().trim());
            }
        }
        if (!TextUtils.isEmpty(opa.getReservation_price()) && !opa.getReservation_price().equalsIgnoreCase("0")) {

            totalPrice += Double.parseDouble(opa.getReservation_price().trim());
        } else if (TextUtils.isEmpty(opa.getReservation_price()) || opa.getReservation_price().equalsIgnoreCase("0")) {
            totalPrice += 0;
        }

        // A zero total, for example with every non-default option at 0 and a price of "0", books
        // without payment.
        if (totalPrice != 0) {
            PaymentFragment paymentFragment = PaymentFragment.newInstance();
            paymentFragment.setAmount(Math.round(totalPrice));
            paymentFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                @Override
                public void onClick() {
                    // The payment screen is a child of this fragment and calls back here to book.
                    reserve(pid, date, time, opa);
                }
            });
            paymentFragment.show(getChildFragmentManager(), paymentFragment.getClass().getSimpleName());

        } else {
            reserve(pid, date, time, opa);
            Log.e("Reserve without price: ", "true");
        }
    }

    private void Replacetoprevious() {
        // Quantities are reset before opa goes into the new bundle, so the previous screen gets
        // its non-default options at 0. The time is not passed on.
        resetData();
        final Fragment fragment = PAReservationFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PARAM1, pid);
        bundle.putString(ARG_PARAM2, date);
        bundle.putSerializable(ARG_PARAM3, opa);
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // This fragment is hidden and the content of the full-screen container is replaced with
        // the new fragment. The commit is asynchronous, and pushFragment is then posted for the
        // new fragment with false.
        transaction.hide(this);
        transaction.replace(((FragmentActivity) getActivity()).getFullContainerId(), fragment, fragment.getClass().getSimpleName());
        transaction.commit();

        post(new Runnable() {
            @Override
            public void run() {
                pushFragment(fragment, false);
            }
        });
    }

    /**
     * Rebuilds the counts panel from scratch with one row per option, and wires each row's
     * controls to edit that option directly in the list.
     */
    private void add_options(final ArrayList<Options> optionslist) {
        frame_container_counts.removeAllViews();
        for (int i = 0; i < optionslist.size(); i++) {

            final View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_option_list, null, false);
            TextViewBold row_balance_title = view.findViewById(R.id.ticketTitle);
            TextViewRegular row_balance_tv_count = view.findViewById(R.id.txtCount);
            ImageView row_balance_iv_minus = view.findViewById(R.id.imgMinus);
            ImageView row_balance_iv_plus = view.findViewById(R.id.imgPlus);
            row_balance_title.setText(optionslist.get(i).getType());
            row_balance_tv_count.setText(optionslist.get(i).getQuantity() + "");


            // Default options show a fixed quantity with no controls, and they are never charged
            // or sent.
            if (optionslist.get(i).isDefault()) {
                row_balance_iv_minus.setVisibility(View.GONE);
                row_balance_iv_plus.setVisibility(View.GONE);
            } else {


                row_balance_iv_minus.setVisibility(View.VISIBLE);
                row_balance_iv_plus.setVisibility(View.VISIBLE);

                // Non-default options start with a quantity of at least one
                if (optionslist.get(i).getQuantity() < 1) {
                    // Example: an amount of "12.50" with quantity 0 becomes quantity 1 with total
                    // "12.5". When there is no amount, the total is left as it was.
                    int newQuantity = optionslist.get(i).getQuantity() + 1;
                    optionslist.get(i).setQuantity(newQuantity);
                    if (optionslist.get(i).getAmount() != null && !optionslist.get(i).getAmount().equalsIgnoreCase("")) {
                        // Parsed as a double, so a decimal amount such as "12.50" keeps its fraction.
                        double totalAmount = Double.parseDouble(optionslist.get(i).getAmount()) * newQuantity;
                        //Price * quantity
                        optionslist.get(i).setTotalAmount(String.valueOf(totalAmount));

                    }

                    row_balance_tv_count.setText(newQuantity + "");
                }
            }


            // Copied into a final local so that each listener edits the option of its own row.
            final int finalI = i;
            // Plus only raises the count from 0 to 1; at 1 or more it shows the limit toast, so
            // each non-default option can be reserved at most once. Minus takes it back to 0, so
            // it is neither reserved nor charged.
            row_balance_iv_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the total as well as the quantity makes reservpark skip this
                    // option, while getReserveObject still sends it with 0.
                    if (!optionslist.get(finalI).isDefault() && optionslist.get(finalI).getQuantity() > 0) {
                        optionslist.get(finalI).setQuantity(0);
                        optionslist.get(finalI).setTotalAmount("");
                        row_balance_tv_count.setText("0");
                    }
                }
            });
            row_balance_iv_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Raising the count from 0 recomputes the total from the amount. If the amount
                    // is empty, a total cleared by minus stays empty, so the option is sent but
                    // not charged.
                    if (!optionslist.get(finalI).isDefault()) {
                        if (optionslist.get(finalI).getQuantity() < 1) {
                            int newQuantity = optionslist.get(finalI).getQuantity() + 1;
                            optionslist.get(finalI).setQuantity(newQuantity);
                            if (optionslist.get(finalI).getAmount() != null && !optionslist.get(finalI).getAmount().equalsIgnoreCase("")) {
                                double totalAmount = Double.parseDouble(optionslist.get(finalI).getAmount()) * newQuantity;
                                //Price * quantity
                                optionslist.get(finalI).setTotalAmount(String.valueOf(totalAmount));

                            }

                            row_balance_tv_count.setText(newQuantity + "");
                        } else {
                            //Max. Reservation limit reached
                            Toast.makeText(getContext(), R.string.str_max_res_reached, Toast.LENGTH_SHORT).show();
                        }

                    }


                }
            });
            // Stores the list on opa on every pass; the rows' listeners edit that same list.
            opa.setReservation_optionslist(optionslist);
            frame_container_counts.addView(view);

        }
    }


    @Override
    public void onClick(View view) {

        // Handles the close view by the same route as its own listener.
        if (view.getId() == R.id.fragment_recurring_search_close) {
            Replacetoprevious();
        }


    }

    /**
     * Sends every non-default option's type with its quantity under "options", zero included.
     * Example: "Grill" at 1 and "Canopy" at 0 give {"options":{"Grill":1,"Canopy":0}}. Default
     * options are left out, and a repeated type keeps only its last quantity.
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

    private void reserve(String parkId, final String date, String time, OPA opaData) {
        // The host is cast to DetailActivity and handed to ApiCallback.
        final DetailActivity mActivity = (DetailActivity) getActivity();

        // The loader is hidden on both success and failure.
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.ReservePark(parkId, date, time, getReserveObject(opaData));
        call.enqueue(new ApiCallback<ResponseBody>(mActivity) {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                showLoader(false);
                try {
                    // A missing success key or reservation.state throws JSONException, which is
                    // only printed below.
                    JSONObject result = new JSONObject(responseBody.string());
                    if (result.getBoolean("success")) {
                        // An approved reservation shows a short toast, and any other state shows
                        // the app's dialog.
                        if (result.getJSONObject("reservation").getString("state").equalsIgnoreCase("approved")) {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.reservationApproved), Toast.LENGTH_SHORT).show();

                        } else {
                            CommonUtils.showToastDialog(getString(R.string.reservationPlaceSucess), getContext());
                        }


                        // After a booking where the id and date are present, the same route as
                        // closing runs, so the quantities are reset.
                        if (date != null && pid != null) {
                            Replacetoprevious();
                        }
                    }
                } catch (Resources.NotFoundException e) {
                    // Errors are only printed, and the screen stays as it is.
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

    private void resetData() {
        // Only non-default options go back to 0 with an empty total; default options keep their
        // quantity.
        for (int i = 0; i < opa.getReservation_optionslist().size(); i++) {
            if (!opa.getReservation_optionslist().get(i).isDefault()) {
                opa.getReservation_optionslist().get(i).setQuantity(0);
                opa.getReservation_optionslist().get(i).setTotalAmount("");
            }
        }
    }
}
