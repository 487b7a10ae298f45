/*
 * Shows the ticket and family-member choices of a recurring event in a list and sends the
 * reservation once the user confirms. The data comes through newInstance and is kept in static
 * fields, so every instance shares the values from the last call. The adapter calls
 * onConfirmButtonClick, which prices the selection; a non-zero total goes through the
 * PaymentFragment dialog first, and a zero total is reserved at once. reserve posts the guest ids
 * and ticket counts for the chosen slot. A success pops this screen and shows a confirmation
 * message, and a failure unwinds the back stack; both then set the smart button flag in
 * SmartButtonEventHandler.
 */
package com.quadazo.ccranch.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.RecurringConfirmAdapter;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.model.SingleEventResponse;
import com.quadazo.ccranch.model.TicketSetting;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;

public class RecurringConfirmFragment extends BaseFragment implements RecurringConfirmAdapter.confirmButtonClickListener {

    private static final String ARG_PARAM = "param";

    /**
     * Along with the list, event and context fields below, these are static, so they hold the
     * values from the most recent newInstance call rather than per-instance arguments.
     */
    private static String mParam1;


    private RecyclerView eventConfirmRecycler;

    private static List<TicketSetting> ticketSettingList;

    private static List<FollowingUser> familyMembersList, selectedFamilyMemberList;


    private TextView confirmButton;

    private static Event event;

    private UserPreferences preferences;
    private static Context mContext;
    private String reservationSlots = "";


    /**
     * Stores the given values in the static fields before returning a new instance; it must be
     * called before the fragment's view is created, because onViewCreated hands them to the
     * adapter.
     */
    public static RecurringConfirmFragment newInstance(Context context, List<TicketSetting> ticketSettingList, String param1, Event item, List<FollowingUser> familyMembersList, List<FollowingUser> selectedFamilyMemberList) {
        RecurringConfirmFragment fragment = new RecurringConfirmFragment();
        RecurringConfirmFragment.ticketSettingList = ticketSettingList;
        mParam1 = param1;
        event = item;
        RecurringConfirmFragment.familyMembersList = familyMembersList;
        RecurringConfirmFragment.selectedFamilyMemberList = selectedFamilyMemberList;
        mContext = context;
        return fragment;
    }

    public RecurringConfirmFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.recurring_confirm_fragment_layout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action bar is hidden while this screen is visible and shown again in onStop.
        this.setTitle("");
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

            confirmButton = (TextView) view.findViewById(R.id.confirm_button);
            eventConfirmRecycler = (RecyclerView) view.findViewById(R.id.confirm_event_recycler);
            eventConfirmRecycler.setHasFixedSize(true);

            eventConfirmRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            eventConfirmRecycler.setItemAnimator(new DefaultItemAnimator());


            // The adapter gets the confirm button and this fragment as its listener, so a confirm
            // press reaches onConfirmButtonClick with the chosen slot and members.
            RecurringConfirmAdapter recurringConfirmAdapter = new RecurringConfirmAdapter(getContext(), ticketSettingList, confirmButton, this, mParam1, event, familyMembersList, selectedFamilyMemberList);
            eventConfirmRecycler.setAdapter(recurringConfirmAdapter);
            eventConfirmRecycler.scrollToPosition(0);
            ImageView back_btn = view.findViewById(R.id.ivBackFromDetails);
            back_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popFragment();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onConfirmButtonClick(List<TicketSetting> ticketSettingList, String reservation_slot, Event event, List<FollowingUser> selectedFamilyMemberList) {
        // The total uses the same price units that PaymentFragment divides by 100 for display.
        int amount = getAmount(ticketSettingList, selectedFamilyMemberList);


        if (amount != 0) {
            PaymentFragment paymentFragment = PaymentFragment.newInstance();
            paymentFragment.setAmount((long) amount);
            // The lambda captures the confirmed values, so the reservation sent after payment uses
            // exactly what was priced.
            paymentFragment.setOnReserveClick(() -> reserve(amount, reservation_slot, ticketSettingList, event, selectedFamilyMemberList));

            paymentFragment.show(getChildFragmentManager(), paymentFragment.getClass().getSimpleName());
        } else {
            // A zero total skips the payment dialog and reserves directly.
            reserve(amount, reservation_slot, ticketSettingList, event, selectedFamilyMemberList);
        }
    }


    /**
     * Sums count times price over all ticket settings, then adds the price of the first default
     * ticket once for each selected member after the first. For example, an adult default at
     * "1500" with count 2 plus a child at "500" with count 1, for 3 members, gives 3500 + 2 × 1500
     * = 6500.
     */
    private int getAmount(List<TicketSetting> ticket_settings, List<FollowingUser> followingUsers) {
        int event_amount = 0, default_event_amount = 0;
        for (int i = 0; i < ticket_settings.size(); i++) {
            // A null or empty price counts as 0; any other text that is not a whole number makes
            // Integer.parseInt throw NumberFormatException.
            int amount = ticket_settings.get(i).getAmount() != null && !ticket_settings.get(i).getAmount().equalsIgnoreCase("") ? Integer.parseInt(ticket_settings.get(i).getAmount()) : 0;
            event_amount = event_amount + (ticket_settings.get(i).getCount() * amount);
        }
        // The bound size() - 1 leaves the first member out; with no members it is -1 and the loop
        // does not run.
        for (int i = 0; i < followingUsers.size() - 1; i++) {
            for (int j = 0; j < ticket_settings.size(); j++) {
                if (ticket_settings.get(j).isIs_default()) {
                    int amount = ticket_settings.get(j).getAmount() != null && !ticket_settings.get(j).getAmount().equalsIgnoreCase("") ? Integer.parseInt(ticket_settings.get(j).getAmount()) : 0;
                    default_event_amount = default_event_amount + (amount);
                    // Only the first ticket marked default is priced for each extra member.
                    break;
                }
            }


        }
        return event_amount + default_event_amount;
    }

    /**
     * Builds a body with guest_ids and spots and posts it to the path for the given slot, showing
     * the fragment's loader until the reply arrives.
     */
    private void reserve(int amount, String reservation_slot, List<TicketSetting> ticketSettingList, Event event, List<FollowingUser> followingUsers) {
        FragmentActivity activity;

        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        } else {
            activity = (DetailActivity) getActivity();
        }

        showLoader(true);

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);

        try {
            JsonObject jsonObject = new JsonObject();
            JsonArray guest_ids = new JsonArray();

            for (int i = 0; i < followingUsers.size(); i++) {
                FollowingUser selectedFollowingUser = followingUsers.get(i);
                // Entries with id 0 and the signed-in user's own id are not sent as guests.
                if (selectedFollowingUser.getId() != 0) {
                    if (selectedFollowingUser.getId() != preferences.getUserId()) {

                        guest_ids.add(selectedFollowingUser.getId());
                    }
                }
            }
            jsonObject.add("guest_ids", guest_ids);
            JsonObject spots = new JsonObject();
            for (int i = 0; i < ticketSettingList.size(); i++) {
                // Each ticket type becomes a key holding its count; when two settings share a
                // type, the later count replaces the earlier one.
                spots.addProperty(ticketSettingList.get(i).getType(), ticketSettingList.get(i).getCount());
            }

            jsonObject.add("spots", spots);
            Call<SingleEventResponse> responseCall;
            FragmentActivity finalActivity = activity;

            // For example, a slot of "42" posts to "events/42/reservation".
            responseCall = apiInterface.reserveEvent("events/" + reservation_slot + "/reservation", jsonObject);
            responseCall.enqueue(new ApiCallback<SingleEventResponse>(activity) {
                @Override
                public void onSuccess(SingleEventResponse resp) {
                    showLoader(false);
                    // The returned event replaces the shared static event, and
                    // showConfirmationMessage then reads its reservation state.
                    if (resp.events != null) {
                        RecurringConfirmFragment.event = resp.events;

                        showConfirmationMessage(RecurringConfirmFragment.event);
                    }
                }

                @Override
                public void onFailure(Call<SingleEventResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    showLoader(false);
                    // The bound is read again on each pass, so entries popped inside the loop
                    // shrink the number of passes.
                    for (int i = 0; i < finalActivity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
                        Fragment fragment = finalActivity.getSupportFragmentManager().findFragmentById(finalActivity.getSupportFragmentManager().getBackStackEntryAt(i).getId());
                        if (fragment == null) {
                            // When no fragment matches the entry's id, the entry is popped at
                            // once, and an IOException pops one more.
                            finalActivity.getSupportFragmentManager().popBackStackImmediate();
                            if (t instanceof IOException) {
                                finalActivity.getSupportFragmentManager().popBackStackImmediate();
                            }
                        } else if (fragment instanceof ChatFragment) {
                            popToRootFragment();
                        } else {
                            popFragment();
                        }

                    }
                    // The flag is set even on failure, just as after a success.
                    SmartButtonEventHandler.isSmartButtonPressedForEvent = true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the UI thread, pops this screen, and shows a message based on the returned event's
     * relationship.
     */
    private void showConfirmationMessage(Event event) {
        // A reply that arrives after the user left this screen finds it detached, with no context.
        if (getContext() == null) return;
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Checked again because the runnable runs later, when the fragment may already be
                // detached.
                if (getContext() == null) return;
                // With entries on the back stack two fragments are popped, otherwise one.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {

                    popFragment();
                    popFragment();
                } else {
                    popFragment();
                }

                String message = "";
                // No message is shown when the event carries no relationship.
                if (event.relationship != null) {
                    if (event.relationship.getIsReserved()) {
                        if (RecurringConfirmFragment.event.relationship.getIsReserved()) {
                            message = mContext.getResources().getString(R.string.event_confirm_message);
                            CommonUtils.showToastDialog(message, mContext);
                        } else {
                            message = mContext.getResources().getString(R.string.event_cancel_message);
                            CommonUtils.showToastDialog(message, mContext);
                        }
                    } else {
                        message = mContext.getResources().getString(R.string.event_confirm_message);
                        CommonUtils.showToastDialog(message, mContext);
                    }
                }
                // The flag is set whether or not a message was shown.
                SmartButtonEventHandler.isSmartButtonPressedForEvent = true;
            }
        });
    }

}
