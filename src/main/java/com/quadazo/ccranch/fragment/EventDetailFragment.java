/*
 * Loads one event by the id from the arguments, fills the detail views, then loads the event's
 * smart buttons. The loaded event is held in the shared `event` field, which is null until the
 * first response arrives. Every later action reads that field, and a change made through
 * changeEvent reloads it with the same request. The static helpers turn the server's "yyyy-MM-dd"
 * and "HH:mm" strings into display text and calendar times, and they are visible to other
 * fragments in the package.
 */
package com.quadazo.ccranch.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.FullScreenVideoViewActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.SmartbuttonAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.interfaces.SmartButtonClickHandler;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.Resource;
import com.quadazo.ccranch.model.SingleEventResponse;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

/**
 * Shows one event (GET events/{id}): its name, date and time, place, description, resources
 * (images, and videos played full screen) and its smart buttons. The smart-button handler calls
 * reserveEvent, openGoogleMap and putInCalendar back on this fragment. RecurringDetailFragment
 * builds on it.
 */
public class EventDetailFragment extends BaseFragment implements SmartButtonClickHandler {

    /**
     * Bundle key under which newInstance stores the id and onCreate reads it back.
     */
    private static final String ARG_EVENT_ID = "event_id";

    /**
     * Stays 0 when the fragment has no arguments, because getInt falls back to 0. Both the details
     * request and the smart-button request use it.
     */
    protected int eventId;
    /**
     * Replaced on every details response. reserveEvent, openGoogleMap and putInCalendar check it
     * for null, because they can be called before the first load finishes.
     */
    protected Event event;

    private TextView tvName, tvDate, tvPlace, tvDescription;
    protected TextView tvTime, tvSpecial;
    private LinearLayout llResources;
    private RecyclerView rvSmartbutton;
    private SmartbuttonAdapter smartbuttonAdapter;
    /**
     * The same list object is handed to the adapter when the view is built and again after each
     * button response. getSmartButtons clears it before each request.
     */
    private List<SmartButtonModel.SmartButton> smartButtonModels = new ArrayList<>();

    /**
     * The message a call that changed the event answers with, or null to show none and keep the
     * screen as it is.
     */
    protected interface ResultMessage {
        String of(SingleEventResponse response);
    }

    public EventDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The id travels in the arguments Bundle, which the fragment manager keeps when it re-creates
     * the fragment.
     */
    public static EventDetailFragment newInstance(int eventId) {
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            eventId = getArguments().getInt(ARG_EVENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(getActivity(), getScreenName());

        // The detail text views are looked up in getDetailsView's result, while the button list
        // and the back image are looked up in the root view. A subclass can therefore place the
        // header elsewhere.
        View details = getDetailsView(view);
        tvName = details.findViewById(R.id.event_detail_tv_name);
        tvDate = details.findViewById(R.id.event_detail_tv_date);
        tvTime = details.findViewById(R.id.event_detail_tv_time);
        tvPlace = details.findViewById(R.id.event_detail_tv_place);
        tvDescription = details.findViewById(R.id.event_detail_tv_description);
        tvSpecial = details.findViewById(R.id.event_detail_tv_special);
        llResources = details.findViewById(R.id.event_detail_ll_resources);

        rvSmartbutton = view.findViewById(R.id.rvSmartbutton);
        rvSmartbutton.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvSmartbutton.setItemAnimator(new DefaultItemAnimator());
        // The adapter starts with the still-empty list and is refilled when getSmartButtons
        // answers.
        smartbuttonAdapter = new SmartbuttonAdapter(this, null, "Augmented Button", false);
        smartbuttonAdapter.fillList(smartButtonModels);
        rvSmartbutton.setAdapter(smartbuttonAdapter);

        ImageView ivBackFromDetails = view.findViewById(R.id.ivBackFromDetails);
        ivBackFromDetails.setOnClickListener(v -> {
            popFragment();
            MainActivity.doublePressed = true;
        });

        tvPlace.setOnClickListener(v -> openGoogleMap());

        // The handler's single-tap guards start open whenever this screen is built.
        SmartButtonEventHandler.isSmartButtonPressed = true;
        SmartButtonEventHandler.isSmartButtonPressedForEvent = true;

        // The request starts only after every view is bound, because onSuccess writes into those
        // views.
        getEventDetails();
    }

    protected String getScreenName() {
        return "Event Detail View";
    }

    /**
     * The view that holds the event's details (header_event_detail): here the screen itself.
     */
    protected View getDetailsView(View view) {
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle("");
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showLogoTitle(false);
            ((MainActivity) getActivity()).showHideToolBar(false);
        }
    }

    private void getEventDetails() {
        showLoader(true);
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<SingleEventResponse> call = apiService.getSingleEventDetails(eventId);
        call.enqueue(new ApiCallback<SingleEventResponse>((FragmentActivity) getActivity()) {
            @Override
            public void onSuccess(SingleEventResponse response) {
                showLoader(false);
                // The loader is hidden before the early return. A missing event, or a view already
                // destroyed, leaves the screen untouched.
                if (response == null || response.events == null || getView() == null) return;
                event = response.events;
                // The first "icon" resource is the list thumbnail, not part of the detail.
                for (int i = 0; i < event.resources.size(); i++) {
                    Resource resource = event.resources.get(i);
                    if (resource.cateogry != null && resource.cateogry.equalsIgnoreCase("icon")) {
                        event.iconPath = resource.file;
                        event.resources.remove(resource);
                        break;
                    }
                }
                // The buttons are requested after each details load, including the reload in
                // onEventChanged, so they follow the event's current state.
                setEventDetails();
                getSmartButtons();
            }

            @Override
            public void onFailure(Call<SingleEventResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    protected void setEventDetails() {
        tvName.setText(event.name);

        // With openTimeLocal "18:30" and an empty closeTimeLocal, only the start branch below
        // applies, showing "6:30 PM" in an English locale.
        tvDate.setText(formatDate(event.date, event.getEnd_date()));
        String start = formatTime(event.openTimeLocal);
        String end = formatTime(event.closeTimeLocal);
        // An end time without a start time hides the row entirely.
        if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
            tvTime.setText(String.format("%s - %s", start, end));
            tvTime.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(start)) {
            tvTime.setText(start);
            tvTime.setVisibility(View.VISIBLE);
        } else {
            tvTime.setVisibility(View.GONE);
        }

        // The place is shown only when it has a name; an address, if present, goes on a second
        // line.
        if (event.places != null && !TextUtils.isEmpty(event.places.name)) {
            tvPlace.setText(TextUtils.isEmpty(event.places.address) ? event.places.name
                    : String.format("%s\n%s", event.places.name, event.places.address));
            tvPlace.setVisibility(View.VISIBLE);
        } else {
            tvPlace.setVisibility(View.GONE);
        }

        // HTML subText wins over plain subTitle. The last branch clears the text so that a reload
        // cannot leave stale text behind.
        if (!TextUtils.isEmpty(event.subText)) {
            tvDescription.setText(Html.fromHtml(event.subText, 0));
        } else if (!TextUtils.isEmpty(event.subTitle)) {
            tvDescription.setText(event.subTitle);
        } else {
            tvDescription.setText("");
        }

        String special = Event.special(event);
        if (!TextUtils.isEmpty(special)) {
            tvSpecial.setText(special);
            tvSpecial.setVisibility(View.VISIBLE);
        } else {
            tvSpecial.setVisibility(View.GONE);
        }

        setResources(event.resources);
    }

    /**
     * Images are shown in the resource list; a "video" resource becomes a button that plays it in
     * FullScreenVideoViewActivity.
     */
    private void setResources(List<Resource> resources) {
        // Old rows are removed first, so a reload does not add a second copy.
        llResources.removeAllViews();
        if (resources == null) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final Resource resource : resources) {
            // Resources without a file are skipped. Any category other than "video", including
            // null, is rendered as an image.
            if (TextUtils.isEmpty(resource.file)) continue;
            if (resource.cateogry != null && resource.cateogry.equalsIgnoreCase("video")) {
                View row = inflater.inflate(R.layout.row_event_video, llResources, false);
                row.setOnClickListener(v -> playVideo(resource.file));
                llResources.addView(row);
            } else {
                ImageView imageView = (ImageView) inflater.inflate(R.layout.row_event_image, llResources, false);
                // Picasso loads the image asynchronously and shows the launcher icon until it
                // arrives.
                Picasso.get().load(resource.file).placeholder(R.mipmap.ic_launcher).into(imageView);
                llResources.addView(imageView);
            }
        }
    }

    private void playVideo(String url) {
        Intent intent = new Intent(getActivity(), FullScreenVideoViewActivity.class);
        // The address is passed under the extra key "url".
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void getSmartButtons() {
        // Clearing before the request means the answer replaces the old buttons instead of adding
        // to them.
        if (smartButtonModels.size() > 0)
            smartButtonModels.clear();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<SmartButtonModel> call = apiService.getSmartButtons("Event", String.valueOf(eventId));
        call.enqueue(new ApiCallback<SmartButtonModel>((FragmentActivity) getActivity()) {
            @Override
            public void onSuccess(SmartButtonModel smartButtonModel) {
                // Buttons are added only while the view exists. The list is hidden when no buttons
                // came back.
                if (getView() == null) return;
                if (smartButtonModel != null && smartButtonModel.getSmartButtons() != null) {
                    smartButtonModels.addAll(smartButtonModel.getSmartButtons());
                }
                rvSmartbutton.setVisibility(smartButtonModels.isEmpty() ? View.GONE : View.VISIBLE);
                smartbuttonAdapter.fillList(smartButtonModels);
            }
        });
    }

    @Override
    public void onSmartButtonClick(SmartButtonModel.SmartButton button) {
        // A new handler is built for each click. It gets this class's simple name and this
        // fragment as the object to call back.
        new SmartButtonEventHandler(getClass().getSimpleName(), getActivity(), button, this)
                .handleEvents(null);
    }

    /**
     * Reserves or cancels this event, in the same order of rules as the smart-button handler: an
     * outside booking page opens in the browser; a full event, a payment event not yet paid and an
     * unreserved event go to the reservation screens; an unclaimed offer is claimed; a reserved
     * event is cancelled.
     */
    public void reserveEvent() {
        // Because openBookingPage is evaluated inside the condition, opening an outside page ends
        // the method there.
        if (event == null || event.id == null || openBookingPage()) return;

        // Null counts become 0, and a 0 in either one skips the full check. For example, max 20
        // and current 20 gives 0 < 1, so the reserve screen opens; max 20 and current 0 is not
        // treated as full.
        int maxReservation = event.maxReservation != null ? event.maxReservation : 0;
        int currentReservation = event.currentReservation != null ? event.currentReservation : 0;
        if ((maxReservation != 0 && currentReservation != 0) && (maxReservation - currentReservation) < 1) {
            openReserveScreen(String.valueOf(event.id));
        } else if ("offer".equalsIgnoreCase(event.category) && event.relationship != null
                && event.relationship.isClaimed != null && !event.relationship.isClaimed
                && !event.relationship.getIsReserved()) {
            claimOffer();
        } else {
            // A payment event with a non-zero amount that is not paid opens the reserve screen
            // even when it is already reserved. With amount 0 or null it falls through to the
            // reserved check.
            boolean isPayment = event.isPayment != null && event.isPayment;
            boolean isPaid = event.relationship != null && event.relationship.isPaid != null && event.relationship.isPaid;
            if (isPayment && event.amount != null && event.amount != 0 && !isPaid) {
                openReserveScreen(String.valueOf(event.id));
            } else if (event.relationship != null && event.relationship.getIsReserved()) {
                cancelReservation();
            } else {
                openReserveScreen(String.valueOf(event.id));
            }
        }
    }

    /**
     * An event booked on an outside page (and not through the app's reservations) opens that page
     * in the browser; true when it did.
     */
    protected boolean openBookingPage() {
        // Only events with a browserUrl whose isReservation is not true are sent to the browser.
        boolean isReservationEvent = event.isReservation != null && event.isReservation;
        if (TextUtils.isEmpty(event.browserUrl) || isReservationEvent) return false;
        String webpageUrl = event.browserUrl;
        // Any text without "http" anywhere gets the prefix. A URL starting with "https" already
        // contains "http" and is left as it is.
        if (!webpageUrl.contains("http")) {
            webpageUrl = "http://" + webpageUrl;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webpageUrl)));
        return true;
    }

    /**
     * The reservation screen of the event (or of one of its dates): the family-member form for
     * family events, else the ticket list.
     */
    protected void openReserveScreen(String occurrenceOrEventId) {
        BaseFragment reserveFragment;
        // The "family" comparison ignores case, and a null category goes to
        // RecurringReserveFragment.
        if (event.category != null && event.category.equalsIgnoreCase("family")) {
            reserveFragment = FamilyEventFragment.newInstance(occurrenceOrEventId, event, getActivity());
        } else {
            reserveFragment = RecurringReserveFragment.newInstance(occurrenceOrEventId, "", event.id, event);
        }
        if (MainActivity.lay_login != null) MainActivity.lay_login.setVisibility(View.GONE);
        // getClass gives the runtime class, so a subclass pushes under its own name.
        flipTo((FragmentActivity) getActivity(), reserveFragment, getClass().getSimpleName());
    }

    /**
     * Replaces the full container with the fragment, card-flipping, on the back stack under the
     * given name.
     */
    static void flipTo(FragmentActivity activity, BaseFragment fragment, String backStackName) {
        // Uses the four-animation form: the left flip for entering and leaving, the right flip
        // when the back stack pops. The new fragment is tagged with its own simple class name.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                R.animator.card_flip_right_in, R.animator.card_flip_right_out);
        transaction.replace(activity.getFullContainerId(), fragment, fragment.getClass().getSimpleName());
        transaction.addToBackStack(backStackName);
        transaction.commit();
    }

    private void cancelReservation() {
        // The message follows the state the server returns: still reserved gives the confirm text,
        // otherwise the cancel text. A response without an event gives null, so nothing is shown
        // and nothing reloads.
        changeEvent(ApiClient.getClient().create(ApiInterface.class).cancelEvent(String.valueOf(event.id)),
                response -> response == null || response.events == null ? null
                        : getString(response.events.relationship != null && response.events.relationship.getIsReserved()
                        ? R.string.event_confirm_message : R.string.event_cancel_message));
    }

    private void claimOffer() {
        // The fixed thank-you text is shown whenever the response carries an event.
        changeEvent(ApiClient.getClient().create(ApiInterface.class).claimOffer(event.id),
                response -> response == null || response.events == null ? null : "Thank you for claiming this offer");
    }

    /**
     * Runs a call that changes the event (reservation, offer, subscription); when it answers with
     * a message, shows it and reloads the event.
     */
    protected void changeEvent(Call<SingleEventResponse> call, final ResultMessage resultMessage) {
        showLoader(true);
        call.enqueue(new ApiCallback<SingleEventResponse>((FragmentActivity) getActivity()) {
            @Override
            public void onSuccess(SingleEventResponse response) {
                showLoader(false);
                // A null context means the fragment was detached while the call ran, so neither
                // the message nor the reload happens.
                if (getContext() == null) return;
                String message = resultMessage.of(response);
                // A reload happens only when there is a message, so a null from resultMessage
                // leaves the screen as it was.
                if (message != null) {
                    CommonUtils.showToastDialog(message, getContext());
                    onEventChanged();
                }
            }

            @Override
            public void onFailure(Call<SingleEventResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    /**
     * Reloads the event (its buttons follow the new state) and tells the list that opened it
     * (target request code 1).
     */
    protected void onEventChanged() {
        // The reload also re-runs getSmartButtons through onSuccess.
        getEventDetails();
        // The target fragment, when one is set, receives RESULT_OK with its own request code and
        // no data.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }

    /**
     * Directions to the event's place through a geo: intent, which the maps app answers.
     */
    public void openGoogleMap() {
        try {
            // Coordinates are required; a place with an address but no latitude or longitude still
            // gets the message.
            if (event == null || event.places == null || event.places.latitude == null || event.places.longitude == null) {
                CommonUtils.showToastDialog("Address is not available for this event", getContext());
            } else {
                // The label prefers the address, and it is encoded so that spaces and parentheses
                // survive inside the query.
                String label = !TextUtils.isEmpty(event.places.address) ? event.places.address : event.places.name;
                // Locale.US keeps a dot as the decimal separator, which a comma locale would
                // replace. %f writes six decimals, so a latitude of 32.5 becomes "32.500000".
                String url = String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)", event.places.latitude, event.places.longitude,
                        event.places.latitude, event.places.longitude, Uri.encode(label == null ? "" : label));
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            CommonUtils.showToastDialog("No Application found to open direction", getContext());
        }
    }

    /**
     * Opens the calendar's insert screen filled with the event's name, description, place and
     * time (a multi-day event ends on its end date).
     */
    public void putInCalendar() {
        if (event == null) return;
        // The begin time is the date plus the open time; the end time is the end date (or else the
        // date) plus the close time. A missing time means midnight of that day, so with no open
        // time the event begins at 00:00.
        putInCalendar(parseDateTime(event.date, event.openTimeLocal),
                parseDateTime(!TextUtils.isEmpty(event.getEnd_date()) ? event.getEnd_date() : event.date, event.closeTimeLocal));
    }

    /**
     * The calendar's insert screen for the event from begin to end (begin alone when end is not
     * after it).
     */
    protected void putInCalendar(Date begin, Date end) {
        // begin is null when the event date is empty or cannot be read.
        if (begin == null) {
            CommonUtils.showToastDialog("Date is not available for this event", getContext());
            return;
        }
        // The end time is used only when it is strictly after begin. A close time of 17:00 against
        // an open time of 18:00 on the same day gives a zero-length entry at 18:00.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, event.name)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (end != null && end.after(begin) ? end : begin).getTime());
        if (!TextUtils.isEmpty(event.subText)) {
            // fromHtml(...).toString() removes the markup and keeps only the text.
            intent.putExtra(CalendarContract.Events.DESCRIPTION, Html.fromHtml(event.subText, 0).toString());
        }
        if (event.places != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION,
                    !TextUtils.isEmpty(event.places.address) ? event.places.address : event.places.name);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            CommonUtils.showToastDialog("No Application found to open calendar", getContext());
        }
    }

    /**
     * "yyyy-MM-dd" plus an optional "HH:mm" time; null when the date can't be read.
     */
    static Date parseDateTime(String date, String time) {
        // Dates are read in the device's default time zone. Both formats are lenient by default.
        if (TextUtils.isEmpty(date)) return null;
        try {
            if (!TextUtils.isEmpty(time)) {
                // parse(String) need not consume the whole string, so trailing text such as
                // seconds in "18:30:00" is ignored. Any parse failure is caught and turned into
                // null.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date + " " + time);
            }
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "yyyy-MM-dd" as "EEEE, MMM dd, yyyy", with " - " and the end date when it differs.
     */
    static String formatDate(String date, String endDate) {
        Date start = parseDateTime(date, null);
        // An unreadable date is shown as the raw text, and a null date is shown as "".
        if (start == null) return date == null ? "" : date;
        // Weekday and month names follow the device locale, while parsing uses Locale.US.
        SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM dd, yyyy", Locale.getDefault());
        Date end = parseDateTime(endDate, null);
        // The end date appears only when it can be read and differs from the start, so equal dates
        // show a single day.
        if (end != null && !end.equals(start)) {
            return String.format("%s - %s", format.format(start), format.format(end));
        }
        return format.format(start);
    }

    /**
     * "HH:mm" as "h:mm a"; other text is shown as it is.
     */
    static String formatTime(String time) {
        // For example, "18:30" becomes "6:30 PM" in an English locale, while "TBD" fails to parse
        // and is returned unchanged.
        if (TextUtils.isEmpty(time)) return "";
        try {
            Date date = new SimpleDateFormat("HH:mm", Locale.US).parse(time);
            return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date);
        } catch (Exception e) {
            return time;
        }
    }
}
