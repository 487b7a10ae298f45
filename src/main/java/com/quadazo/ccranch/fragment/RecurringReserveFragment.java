/*
 * Builds the first reservation screen for an event or one of its dates, showing either ticket
 * types with counts or a list of family members. onCreate unpacks the id to reserve, the event id
 * and the serialized event. When no occurrence id is given, it falls back to the event id.
 * onViewCreated resets the shared selection state, fills the header from the matching date or the
 * event, and picks the ticket or family path by category. Both paths build a
 * RecurringReserveAdapter with the cap from getMaxAllowed and the continue button, and openConfirm
 * hands the event on to RecurringConfirmFragment.
 */
package com.quadazo.ccranch.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.RecurringReserveAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.model.FollowingUsersResponse;
import com.quadazo.ccranch.model.TicketSetting;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * First reservation step of an event or one of its dates: the ticket types with their counts
 * (RecurringReserveAdapter), or for a family event the family members to pick, and a continue
 * button leading to RecurringConfirmFragment.
 */
public class RecurringReserveFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";

    /**
     * Tickets chosen on this screen across all ticket types; RecurringReserveAdapter keeps it in
     * step with its own counter.
     */
    public static int sumOfAllReservationCount = 0;

    /**
     * The occurrence id (or the event id for a one-off event) that is reserved, as in
     * events/{id}/reservation.
     */
    private String mParam1;
    private String mParam2;
    /**
     * This is the fallback id for mParam1 when no occurrence id was passed.
     */
    private int eventId;
    private Event event;

    private RecyclerView ticketRecycler;
    private TextView continueButton;
    private TextView familyMessage;

    public RecurringReserveFragment() {
        // Required empty public constructor
    }

    public static RecurringReserveFragment newInstance(String param1, String param2, int eventId, Event event) {
        RecurringReserveFragment fragment = new RecurringReserveFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putInt(ARG_PARAM3, eventId);
        args.putSerializable(ARG_PARAM4, event);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            eventId = getArguments().getInt(ARG_PARAM3);
            event = (Event) getArguments().getSerializable(ARG_PARAM4);
        }
        // A one-off event arrives without an occurrence id, so the event id takes its place. For
        // example, eventId 42 gives mParam1 "42", and unless a date has that id the header shows
        // the event's full date range.
        if (TextUtils.isEmpty(mParam1)) {
            mParam1 = String.valueOf(eventId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recurring_reserve, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action bar stays hidden while this screen is started, so the back image is the way
        // out.
        setTitle("");
        ActionBar actionBar = ((FragmentActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.hide();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActionBar actionBar = ((FragmentActivity) getActivity()).getSupportActionBar();
        // Pairs with the hide in onStart, so the following screen gets the action bar back.
        if (actionBar != null) actionBar.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reported under this screen name each time the view is created.
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Event Reservation View");

        TextView eventName = view.findViewById(R.id.recurring_reserve_tv_event_name);
        TextView eventDate = view.findViewById(R.id.recurring_reserve_tv_event_date);
        TextView ticketHint = view.findViewById(R.id.recurring_reserve_tv_hint);
        familyMessage = view.findViewById(R.id.family_msg);
        continueButton = view.findViewById(R.id.continue_button);
        ticketRecycler = view.findViewById(R.id.recurring_reserve_recycler);
        ticketRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        ticketRecycler.setItemAnimator(new DefaultItemAnimator());

        ImageView ivBackFromDetails = view.findViewById(R.id.ivBackFromDetails);
        ivBackFromDetails.setOnClickListener(v -> {
            if (MainActivity.lay_login != null) MainActivity.lay_login.setVisibility(View.VISIBLE);
            popFragment();
            SmartButtonEventHandler.isSmartButtonPressedForEvent = true;
        });

        // Without an event nothing else is filled in. The back image still works because its
        // listener is set above.
        if (event == null) return;

        // This is null for a one-off event or an id that matches no date. The header then shows
        // the event's whole date range, and getMaxAllowed skips the date's count.
        Event.Occurrence occurrence = findOccurrence(mParam1);
        eventName.setText(event.name);
        if (occurrence != null) {
            eventDate.setText(EventDetailFragment.formatDate(occurrence.getDate(), null));
        } else {
            eventDate.setText(EventDetailFragment.formatDate(event.date, event.getEnd_date()));
        }

        // A new reservation starts from no family members picked and no tickets counted.
        RecurringReserveAdapter.selectedFamilyMemberList.clear();
        sumOfAllReservationCount = 0;

        // Until the adapter binds a row (it then sets its own listener), continue goes straight on
        // with the ticket list as it is.
        continueButton.setOnClickListener(v -> openConfirm());

        // The category "family", in any case, switches to the family picker. Any other category,
        // including none, gets the ticket types.
        if (event.category != null && event.category.equalsIgnoreCase("family")) {
            ticketHint.setText(getString(R.string.str_select_family_members));
            getFamilyMembers(occurrence);
        } else {
            ticketHint.setText(getString(R.string.str_select_tickets));
            List<TicketSetting> ticketSettings = event.getTicket_settings();
            for (TicketSetting ticketSetting : ticketSettings) {
                // The adapter raises a default ticket to 1 when it is shown.
                ticketSetting.setCount(0);
                // Each default ticket adds one to the starting total. For example, three ticket
                // types with one default give sumOfAllReservationCount 1.
                if (ticketSetting.isIs_default()) sumOfAllReservationCount++;
            }
            // The adapter receives the cap worked out by getMaxAllowed and the starting total
            // computed just above.
            RecurringReserveAdapter adapter = new RecurringReserveAdapter(getContext(), ticketSettings, getMaxAllowed(occurrence),
                    continueButton, mParam1, event, sumOfAllReservationCount, sumOfAllReservationCount);
            ticketRecycler.setAdapter(adapter);
        }
    }

    /**
     * The places left on the date (or the event), else its spot limit, else its reservation
     * limit; 100 when none is given.
     */
    private int getMaxAllowed(Event.Occurrence occurrence) {
        // Checked in this order: the places left on the date if above 0, then the places left on
        // the event if above 0, then max_spots whenever it is set (even 0), then a non-zero
        // reservation limit, and otherwise 100. For example, a date with 0 left on an event with
        // max_spots 20 gives 20.
        if (occurrence != null && occurrence.getReservationsLeft() > 0) {
            return occurrence.getReservationsLeft();
        }
        if (event.getReservationsLeft() > 0) {
            return event.getReservationsLeft();
        }
        if (event.getMax_spots() != null) {
            return event.getMax_spots();
        }
        if (event.getMaxReservation() != null && event.getMaxReservation() != 0) {
            return event.getMaxReservation();
        }
        return 100;
    }

    private Event.Occurrence findOccurrence(String occurrenceId) {
        // Returns null when the event has no dates or the id is empty. Ids are matched by exact,
        // case-sensitive equality.
        if (event.getOccurrences() == null || TextUtils.isEmpty(occurrenceId)) return null;
        for (Event.Occurrence occurrence : event.getOccurrences()) {
            if (occurrenceId.equals(occurrence.getId())) return occurrence;
        }
        return null;
    }

    /**
     * Family events list the user's linked family members; tapping one adds it to the
     * reservation.
     */
    private void getFamilyMembers(final Event.Occurrence occurrence) {
        // The loader is hidden again in both callbacks.
        showLoader(true);
        ApiClient.getClient().create(ApiInterface.class).getAllFamilyMember().enqueue(new ApiCallback<FollowingUsersResponse>((FragmentActivity) getActivity()) {
            @Override
            public void onSuccess(FollowingUsersResponse response) {
                showLoader(false);
                // The response can arrive after the view is gone. Views are then left untouched.
                if (getView() == null) return;
                List<FollowingUser> familyMembersList = new ArrayList<>();
                // A null response or a null user list counts as no family members.
                if (response != null && response.users != null) {
                    familyMembersList.addAll(response.users);
                }
                if (!familyMembersList.isEmpty()) {
                    familyMessage.setVisibility(View.GONE);
                    ticketRecycler.setVisibility(View.VISIBLE);
                    // The family adapter gets the same ticket settings and cap as the ticket path,
                    // plus the members to pick from.
                    RecurringReserveAdapter adapter = new RecurringReserveAdapter(getContext(), event.getTicket_settings(),
                            getMaxAllowed(occurrence), continueButton, mParam1, event, familyMembersList);
                    ticketRecycler.setAdapter(adapter);
                } else {
                    ticketRecycler.setVisibility(View.GONE);
                    familyMessage.setVisibility(View.VISIBLE);
                    // With no family members, continue only shows a message, replacing the
                    // openConfirm listener set in onViewCreated.
                    continueButton.setOnClickListener(v ->
                            CommonUtils.showToastDialog(getString(R.string.select_family_message), getContext()));
                }
            }

            @Override
            public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
                super.onFailure(call, t);
                // After a failure the screen stays as it was, with continue still leading to
                // openConfirm.
                showLoader(false);
            }
        });
    }

    private void openConfirm() {
        // The confirm screen receives the event's ticket settings as the event holds them at the
        // moment of the tap, together with the id being reserved.
        RecurringConfirmFragment confirmFragment = RecurringConfirmFragment.newInstance(getContext(), event.getTicket_settings(),
                mParam1, event, null, null);
        // Pushed through EventDetailFragment.flipTo and tagged with this class's simple name.
        EventDetailFragment.flipTo((FragmentActivity) getActivity(), confirmFragment, getClass().getSimpleName());
    }
}
