/*
 * Lets the user pick family members for an event and reserves spots for them. Once the view
 * exists, the fragment fetches every family member and hands the list, the event and the confirm
 * button to FamilyEventAdapter. The adapter calls back onConfirmFamilyButtonClick with the chosen
 * members. That callback prices the order from the event's ticket settings and member count, then
 * either reserves directly or goes through a PaymentFragment dialog first. After the reservation
 * request, the screen is closed with a confirmation or, on failure, fragments are popped. The
 * event id, event and context are static fields shared by every instance and set by newInstance.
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

import androidx.appcompat.widget.AppCompatTextView;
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
import com.quadazo.ccranch.adapter.FamilyEventAdapter;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.model.FollowingUsersResponse;
import com.quadazo.ccranch.model.SingleEventResponse;
import com.quadazo.ccranch.model.TicketSetting;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class FamilyEventFragment extends BaseFragment implements FamilyEventAdapter.confirmButtonClickListener {

    /**
     * Event id, used as the path segment of the reservation request.
     */
    private static String mParam1;
    /**
     * Event whose ticket settings are priced in getAmount and sent as spots in reserve.
     */
    private static Event familyEvent;
    private TextView confirmButton;
    private RecyclerView familyRecycler;
    /**
     * Replaced by a fresh list on each successful member fetch.
     */
    private static List<FollowingUser> familyMembersList;
    private UserPreferences preferences;
    /**
     * Used for toasts and runOnUiThread; showConfirmationMessage casts it to Activity, so it must
     * be one.
     */
    private static Context mContext;
    private AppCompatTextView familyMessage, eventText;
    public FamilyEventFragment() {

    }

/**
 * Stores the arguments in static fields, and the id and event in a Bundle too, from which a
 * fragment restored after the process was gone takes them back. A second call replaces the static
 * fields for any instance still on screen.
 */
public static FamilyEventFragment newInstance(String param1, Event event, Context context) {

    familyEvent = event;
    mParam1 = param1;
    mContext = context;
    FamilyEventFragment fragment = new FamilyEventFragment();
    Bundle args = new Bundle();
    args.putString("param1", param1);
    args.putSerializable("event", event);
    fragment.setArguments(args);
    return fragment;
}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read only when the static event is null. If another newInstance call
        // has since set the statics, those values win over this fragment's own Bundle.
        if (familyEvent == null && getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            familyEvent = (Event) getArguments().getSerializable("event");
            mContext = getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.recurring_confirm_fragment_layout, container, false);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The action bar is hidden while this fragment is started and shown again in onStop; both
        // casts require the host to be the app's FragmentActivity.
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
            familyRecycler = view.findViewById(R.id.confirm_event_recycler);
            familyMessage = view.findViewById(R.id.family_msg);
            eventText = view.findViewById(R.id.event_text);
            // Any failure in this setup is only printed, so views after the failing line are left
            // unwired.
            eventText.setVisibility(View.VISIBLE);
            searchFamilyMember();
            ImageView ivDetailBack = view.findViewById(R.id.ivBackFromDetails);
            // Back arrow: shows MainActivity's static login layout, pops this fragment and raises
            // the smart-button flag.
            ivDetailBack.setOnClickListener(v -> {
                MainActivity.lay_login.setVisibility(View.VISIBLE);
                popFragment();
                SmartButtonEventHandler.isSmartButtonPressedForEvent = true;
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        }

        private void searchFamilyMember(){

            try {
                CommonUtils.hideSoftInput(getView());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The callback is built with the host cast to MainActivity, so this fetch requires
            // that host.
            ApiClient.getClient().create(ApiInterface.class).getAllFamilyMember().enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity)getActivity()) {
                @Override
                public void onSuccess(FollowingUsersResponse followingUsers) {

                    try {
                        // If the response has no users list, addAll throws and the catch below
                        // leaves the views unchanged.
                        familyMembersList = new ArrayList<>();
                        familyMembersList.addAll(followingUsers.users);
                        if (familyMembersList!=null && !familyMembersList.isEmpty()){
                            familyRecycler.setVisibility(View.VISIBLE);
                            familyMessage.setVisibility(View.GONE);
                            // With members present, the adapter receives the confirm button and
                            // this fragment as listener, and handles confirmation itself.
                            FamilyEventAdapter adapter = new FamilyEventAdapter(getContext(), confirmButton, FamilyEventFragment.this, familyEvent, familyMembersList);
                            familyRecycler.setAdapter(adapter);
                            familyRecycler.setHasFixedSize(true);
                            familyRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                            familyRecycler.setItemAnimator(new DefaultItemAnimator());
                        } else {
                            // With no members, the list is hidden, the message is shown, and
                            // confirm only shows a toast asking for a selection.
                            familyRecycler.setVisibility(View.GONE);
                            familyMessage.setVisibility(View.VISIBLE);
                            confirmButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonUtils.showToastDialog(mContext.getResources().getString(R.string.select_family_message), mContext);

                                }
                            });
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Fetch failures are swallowed, leaving the screen as it was.
                @Override
                public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {

                }
            });

        }

/*
* This fragment is for family event only
* */

    @Override
    public void onConfirmFamilyButtonClick(Event event, List<FollowingUser> familyMembers) {

        // The total is passed to PaymentFragment as a long; a zero total skips payment entirely.
        int amount = getAmount(event.getTicket_settings(), familyMembers);

        if(amount != 0)
        {
             PaymentFragment fragment = PaymentFragment.newInstance();
             fragment.setAmount((long) amount);
             // Reservation waits until the payment dialog triggers its reserve action.
             fragment.setOnReserveClick(() -> {
                 reserve(mParam1, familyMembers);
             });

             fragment.show(getChildFragmentManager(), fragment.getClass().getSimpleName());
        }
        else reserve(mParam1, familyMembers);

    }

    /**
     * Sums count × amount over all ticket settings, then adds the default ticket's amount per
     * member: for every selected member when the category is "family", else for each member after
     * the first. Example: settings adult "20" count 1 (default) and child "10" count 2 give total
     * 40. Three members then add 60 for "family", giving 100, or 40 otherwise, giving 80.
     */
    private int getAmount(List<TicketSetting> ticketSettingList, List<FollowingUser> selectedMembers){

        int total = 0;

        for(int i=0;i<ticketSettingList.size();i++)
        {
           // A null or empty amount counts as 0; any other non-numeric string makes parseInt throw
           // NumberFormatException.
           int amount = ticketSettingList.get(i).getAmount() == null || ticketSettingList.get(i).getAmount().equalsIgnoreCase("") ? 0 : Integer.parseInt(ticketSettingList.get(i).getAmount());
           total += ticketSettingList.get(i).getCount() * amount;
        }

        int familyAmount = 0;

        // logic to re-calculate amount for family category
        if(familyEvent.category != null && familyEvent.category.equals("family"))
        {
            for(int k=0;k<selectedMembers.size();k++)
            {
               // check which is selected as default ticket type
                for(int j=0;j<ticketSettingList.size();j++)
                {
                    if(ticketSettingList.get(j).isIs_default())
                    {
                        int amount = ticketSettingList.get(j).getAmount() == null || ticketSettingList.get(j).getAmount().equalsIgnoreCase("") ? 0 : Integer.parseInt(ticketSettingList.get(j).getAmount());
                        familyAmount += amount;
                        // Only the first default setting is priced per member; with no default
                        // setting nothing is added.
                        break;

                    }
                }

            }

        } else {

            // The bound size() - 1 leaves the first member unpriced; for zero or one member, no
            // iterations run.
            for (int k = 0; k < selectedMembers.size() - 1; k++) {
                // check which is selected as default ticket type
                for (int j = 0; j < ticketSettingList.size(); j++) {
                    if (ticketSettingList.get(j).isIs_default()) {
                        int amount = ticketSettingList.get(j).getAmount() == null || ticketSettingList.get(j).getAmount().equalsIgnoreCase("") ? 0 : Integer.parseInt(ticketSettingList.get(j).getAmount());
                        familyAmount += amount;
                        break;

                    }
                }
                // if selectedMembers.size() > 1 then only 1 will be free for other member price of default will have to be added

            }
        }
        return total + familyAmount;

    }

    private void reserve(String eventId, List<FollowingUser> familyMembers) {

        FragmentActivity activity;

        // Any host that is not MainActivity is cast to DetailActivity.
        if(getActivity() instanceof MainActivity)
        {
            activity = (MainActivity) getActivity();
        }else{
            activity = (DetailActivity) getActivity();
        }


            // The loader stays up until one of the callbacks below hides it.
            showLoader(true);

        ApiInterface myApi = ApiClient.getClient().create(ApiInterface.class);
        try {
            JsonObject jsonObject = new JsonObject();
            JsonArray jsonArray = new JsonArray();

            for (int k = 0; k < familyMembers.size(); k++)
            {
                FollowingUser member = familyMembers.get(k);
                // Id 0 and the logged-in user's own id are left out, so guest_ids holds only other
                // members.
                if (member.getId() != 0 && member.getId() != preferences.getUserId()) {

                    jsonArray.add(member.getId());
                }
            }


                jsonObject.add("guest_ids", jsonArray);

            JsonObject ticketSettings = new JsonObject();

            for(int i=0;i<familyEvent.getTicket_settings().size();i++)
            {
                // Maps each ticket type to its count; a repeated type overwrites the earlier
                // property, so the last one wins.
                ticketSettings.addProperty(familyEvent.getTicket_settings().get(i).getType(), familyEvent.getTicket_settings().get(i).getCount() );
            }

            jsonObject.add("spots", ticketSettings);

           FragmentActivity finalActivity = activity;

            // The endpoint path is built from the static event id, not from the event passed to
            // the confirm callback.
            myApi.reserveEvent("events/" + eventId + "/reservation", jsonObject).enqueue(new ApiCallback<SingleEventResponse>(activity) {
                @Override
                public void onSuccess(SingleEventResponse singleEventResponse) {

                    showLoader(false);

                    // A response without events only hides the loader.
                    if (singleEventResponse.events != null) {
                        showConfirmationMessage(singleEventResponse.events);


                    }
                }

                @Override
                public void onFailure(Call<SingleEventResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    showLoader(false);
                    if (getActivity() != null) {
                        // Goes through the activity's back stack once for each entry, finding the
                        // fragment tagged with the entry's name; the pops are queued, so every
                        // entry is still there when it is reached.
                        for (int entry = 0; entry < getActivity().getSupportFragmentManager().getBackStackEntryCount(); entry++) {
                            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(getActivity().getSupportFragmentManager().getBackStackEntryAt(entry).getName());
                            if (fragment == null) {
                                // An entry whose tag finds no fragment pops the activity back
                                // stack once, but only for the waitlist message delivered as an
                                // IOException.
                                if ("Your reservation has been received however the event is currently full. Your reservation has been added to the waitlist.".equals(t.getMessage()) && t instanceof IOException) {
                                    finalActivity.getSupportFragmentManager().popBackStack();
                                }
                            } else if (fragment instanceof ChatFragment){
                                // A ChatFragment entry clears back to the root; any other found
                                // fragment pops one level.
                                popToRootFragment();
                            } else {
                                popFragment();
                            }
                        }

                    }
                }
            });




        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Closes this screen, by popping one back stack entry at once when there is one, else through
     * popFragment. A reservation toast follows.
     */
    private void showConfirmationMessage(Event event){



        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Runs on the static mContext, the activity given to newInstance; leaves the
                // screen only while this fragment is still attached to an activity.
                if (getActivity() != null){
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0){
                        getActivity().getSupportFragmentManager().popBackStackImmediate();

                    } else {
                        popFragment();
                    }

                }

            }
        });



        // The confirmation toast shows only when the returned event has a relationship marked
        // reserved. It uses mContext, so it appears even if this fragment is no longer attached.
        if (event.relationship != null) {

            if(event.relationship.getIsReserved()){
                CommonUtils.showToastDialog(mContext.getResources().getString(R.string.event_confirm_message), mContext);

            }
        }




    }
}
