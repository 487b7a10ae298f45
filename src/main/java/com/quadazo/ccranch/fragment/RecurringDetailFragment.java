package com.quadazo.ccranch.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.adapter.DateListAdapter;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A recurring or multi-day event (GET events/{id}) with its occurrence dates in DateListAdapter:
 * each date can be reserved or cancelled, or gets a reminder set or removed. The smart-button
 * handler calls reserveEvent, subscribeCall, openGoogleMap and putInCalendar back on it. The
 * event's details, smart buttons, directions and reservation screens are those of
 * EventDetailFragment.
 */
public class RecurringDetailFragment extends EventDetailFragment implements DateListAdapter.OnReserveClick {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * The list label ("Dining", "Fitness", "Programming") or the event's category
     * ("recurring.fitness", "multiday", ...), shown as the header.
     */
    private String mParam1;
    private String mParam2;

    private TextView tvHeader, tvDatesTitle;
    private ListView lvDates;
    private ArrayList<Event.Occurrence> occurrences = new ArrayList<>();

    public RecurringDetailFragment() {
        // Required empty public constructor
    }

    public static RecurringDetailFragment newInstance(String param1, String param2, Integer eventId) {
        RecurringDetailFragment fragment = new RecurringDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // A null event id is stored as 0.
        args.putInt(ARG_PARAM3, eventId == null ? 0 : eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // eventId is the field inherited from EventDetailFragment.
            eventId = getArguments().getInt(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recurring_detail, container, false);
    }

    @Override
    protected String getScreenName() {
        return "Recurring Event Detail View";
    }

    /**
     * The event's details scroll with the dates, as the list's header.
     */
    @Override
    protected View getDetailsView(View view) {
        tvHeader = view.findViewById(R.id.chat_tool_name);
        tvHeader.setText(getHeaderText());

        lvDates = view.findViewById(R.id.recurring_detail_lv_dates);
        View header = getLayoutInflater().inflate(R.layout.header_recurring_detail, lvDates, false);
        // The header is not selectable, so taps on the event details do not act as a date row.
        lvDates.addHeaderView(header, null, false);
        tvDatesTitle = header.findViewById(R.id.recurring_detail_tv_dates_title);
        // Starts with an empty adapter so the list can show its header. setEventDetails replaces
        // it once the event loads.
        lvDates.setAdapter(new DateListAdapter(getContext(), occurrences, this, false, false, "", null));
        return header;
    }

    /**
     * The list label as it came, or the label that matches the event's category.
     */
    private String getHeaderText() {
        if (TextUtils.isEmpty(mParam1)) return "";
        // The specific categories are checked before the general "recurring." prefix. Otherwise
        // dining and fitness would show as programming. The prefix test is case-sensitive, so
        // "Recurring.x" falls through and shows as it came.
        if (mParam1.equalsIgnoreCase("recurring.dining")) return getString(R.string.reoccurring_dining);
        if (mParam1.equalsIgnoreCase("recurring.fitness")) return getString(R.string.reoccurring_fitness);
        if (mParam1.equalsIgnoreCase("multiday")) return getString(R.string.str_multiday_event);
        if (mParam1.startsWith("recurring.")) return getString(R.string.reoccurring_programming);
        return mParam1;
    }

    @Override
    protected void setEventDetails() {
        super.setEventDetails();
        // A series shows its time only as a whole range, and no special line.
        if (TextUtils.isEmpty(event.closeTimeLocal)) tvTime.setVisibility(View.GONE);
        tvSpecial.setVisibility(View.GONE);

        occurrences.clear();
        if (event.getOccurrences() != null) {
            occurrences.addAll(event.getOccurrences());
        }
        // The dates title shows only when there are dates.
        tvDatesTitle.setVisibility(occurrences.isEmpty() ? View.GONE : View.VISIBLE);
        // A missing flag counts as not reservable.
        boolean isReservable = event.isReservation != null && event.isReservation;
        // The adapter is rebuilt with every load, because its flags depend on the event.
        lvDates.setAdapter(new DateListAdapter(getContext(), occurrences, this, !occurrences.isEmpty(), isReservable, event.category, event));
    }

    /**
     * One date's button, with the flags DateListAdapter worked out when it bound the row.
     */
    @Override
    public void onReserve(Event.Occurrence occurrence, int position, boolean isEnrollment, boolean isInterested, String buttonText) {
        if (occurrence == null || TextUtils.isEmpty(occurrence.getId()) || event == null) return;
        // The action follows the button's text, matched against the string resources ignoring
        // case. A text that matches none of them, with no enrollment flag, does nothing.
        if (buttonText.equalsIgnoreCase(getString(R.string.str_cancel))) {
            cancelReservation(occurrence.getId());
        } else if (buttonText.equalsIgnoreCase(getString(R.string.str_reserve))) {
            openReserveScreen(occurrence.getId());
        } else if (buttonText.equalsIgnoreCase(getString(R.string.enrollment_requirec))) {
            subscribeCall(SmartButtonEventHandler.TAG_EVENT_TYPE_ENROLL);
        } else if (isEnrollment && isInterested) {
            // Interest in a single date uses that occurrence's id, not the event's.
            subscribe("events/" + occurrence.getId() + "/subscription?status=" + getString(R.string.interested));
        } else if (isEnrollment) {
            cancelSubscription(occurrence.getId());
        }
    }

    /**
     * Reserves or cancels the whole event, by the same rules as a one-off event: an outside
     * booking page opens in the browser, a reserved event is cancelled, any other goes to the
     * reservation screens.
     */
    @Override
    public void reserveEvent() {
        // openBookingPage returns true once it has handled the tap itself.
        if (event == null || event.id == null || openBookingPage()) return;
        boolean isPayment = event.isPayment != null && event.isPayment;
        boolean isPaid = event.relationship != null && event.relationship.isPaid != null && event.relationship.isPaid;
        // A reserved event whose required payment is still unpaid goes back to the reservation
        // screens instead of being cancelled.
        if (event.relationship != null && event.relationship.getIsReserved() && !(isPayment && !isPaid)) {
            cancelReservation(String.valueOf(event.id));
        } else {
            openReserveScreen(String.valueOf(event.id));
        }
    }

    private void cancelReservation(String occurrenceOrEventId) {
        changeEvent(ApiClient.getClient().create(ApiInterface.class).cancelEvent(occurrenceOrEventId),
                response -> getString(R.string.event_cancel_message));
    }

    /**
     * event:enroll asks to join the event's series (the server answers active, or pending when it
     * needs approval); event:interested sets a reminder for the event; event:interested:cancel
     * removes the subscription.
     */
    public void subscribeCall(String tag) {
        if (event == null || event.id == null) return;
        if (SmartButtonEventHandler.TAG_EVENT_TYPE_ENROLL.equalsIgnoreCase(tag)) {
            subscribe("events/" + event.id + "/subscription");
        } else if (SmartButtonEventHandler.TAG_EVENT_TYPE_INTERESTED.equalsIgnoreCase(tag)) {
            subscribe("events/" + event.id + "/subscription?status=" + getString(R.string.interested));
        } else if (SmartButtonEventHandler.TAG_EVENT_TYPE_INTERESTED_CANCEL.equalsIgnoreCase(tag)) {
            cancelSubscription(String.valueOf(event.id));
        }
    }

    private void subscribe(String url) {
        changeEvent(ApiClient.getClient().create(ApiInterface.class).subscribeEvent(url), response -> {
            // A missing response, relationship or status counts as neither active nor pending, so
            // it gives the reminder message.
            String status = response != null && response.events != null && response.events.relationship != null
                    ? response.events.relationship.subscriptionStatus : null;
            if (getString(R.string.status_active).equalsIgnoreCase(status)) {
                return getString(R.string.str_enrolled_message);
            } else if (getString(R.string.status_pending).equalsIgnoreCase(status)) {
                return getString(R.string.str_enrollment_pending_message);
            }
            return getString(R.string.str_reminder_set_message);
        });
    }

    private void cancelSubscription(String occurrenceOrEventId) {
        changeEvent(ApiClient.getClient().create(ApiInterface.class).cancelSubscription(occurrenceOrEventId),
                response -> getString(R.string.str_reminder_removed_message));
    }

    /**
     * Puts the next date of the series (today or later) in the calendar, or the event's own date
     * range when it has no dates listed.
     */
    @Override
    public void putInCalendar() {
        if (event == null) return;
        // Midnight today is the cutoff, so a date earlier today still counts. At 15:00, an
        // occurrence at 09:00 today is not before 00:00, so it is picked.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Takes the first qualifying date in list order, which need not be the earliest one.
        for (Event.Occurrence occurrence : occurrences) {
            Date date = parseDateTime(occurrence.getDate(), occurrence.getTime());
            if (date != null && !date.before(today.getTime())) {
                // The end is parsed from the occurrence's close time and passed on even when it
                // parses to null.
                putInCalendar(date, parseDateTime(occurrence.getDate(), occurrence.getCloseTime()));
                return;
            }
        }
        // Used when no listed date parses to today or later.
        super.putInCalendar();
    }
}
