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
import android.widget.ListView;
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
import com.quadazo.ccranch.adapter.DateListAdapter;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

/**
 * A recurring or multi-day event (GET events/{id}) with its occurrence dates in DateListAdapter:
 * each date can be reserved or cancelled, or gets a reminder set or removed. The smart-button
 * handler calls reserveEvent, subscribeCall, openGoogleMap and putInCalendar back on it.
 */
public class RecurringDetailFragment extends BaseFragment implements SmartButtonClickHandler, DateListAdapter.OnReserveClick {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * The list label ("Dining", "Fitness", "Programming") or the event's category
     * ("recurring.fitness", "multiday", ...), shown as the header.
     */
    private String mParam1;
    private String mParam2;
    private int eventId;
    private Event event;

    private TextView tvHeader, tvName, tvDate, tvTime, tvPlace, tvDescription, tvDatesTitle;
    private LinearLayout llResources;
    private ListView lvDates;
    private RecyclerView rvSmartbutton;
    private SmartbuttonAdapter smartbuttonAdapter;
    private List<SmartButtonModel.SmartButton> smartButtonModels = new ArrayList<>();
    private ArrayList<Event.Occurrence> occurrences = new ArrayList<>();

    public RecurringDetailFragment() {
        // Required empty public constructor
    }

    public static RecurringDetailFragment newInstance(String param1, String param2, Integer eventId) {
        RecurringDetailFragment fragment = new RecurringDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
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
            eventId = getArguments().getInt(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recurring_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Recurring Event Detail View");

        tvHeader = view.findViewById(R.id.chat_tool_name);
        tvHeader.setText(getHeaderText());

        lvDates = view.findViewById(R.id.recurring_detail_lv_dates);
        // The event's details scroll with the dates, as the list's header.
        View header = getLayoutInflater().inflate(R.layout.header_recurring_detail, lvDates, false);
        lvDates.addHeaderView(header, null, false);
        tvName = header.findViewById(R.id.event_detail_tv_name);
        tvDate = header.findViewById(R.id.event_detail_tv_date);
        tvTime = header.findViewById(R.id.event_detail_tv_time);
        tvPlace = header.findViewById(R.id.event_detail_tv_place);
        tvDescription = header.findViewById(R.id.event_detail_tv_description);
        tvDatesTitle = header.findViewById(R.id.recurring_detail_tv_dates_title);
        llResources = header.findViewById(R.id.event_detail_ll_resources);
        lvDates.setAdapter(new DateListAdapter(getContext(), occurrences, this, false, false, "", null));

        rvSmartbutton = view.findViewById(R.id.rvSmartbutton);
        rvSmartbutton.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvSmartbutton.setItemAnimator(new DefaultItemAnimator());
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

        getEventDetails();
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

    /**
     * The list label as it came, or the label that matches the event's category.
     */
    private String getHeaderText() {
        if (TextUtils.isEmpty(mParam1)) return "";
        if (mParam1.equalsIgnoreCase("recurring.dining")) return getString(R.string.reoccurring_dining);
        if (mParam1.equalsIgnoreCase("recurring.fitness")) return getString(R.string.reoccurring_fitness);
        if (mParam1.equalsIgnoreCase("multiday")) return getString(R.string.str_multiday_event);
        if (mParam1.startsWith("recurring.")) return getString(R.string.reoccurring_programming);
        return mParam1;
    }

    private void getEventDetails() {
        showLoader(true);
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<SingleEventResponse> call = apiService.getSingleEventDetails(eventId);
        call.enqueue(new ApiCallback<SingleEventResponse>((FragmentActivity) getActivity()) {
            @Override
            public void onSuccess(SingleEventResponse response) {
                showLoader(false);
                if (response == null || response.events == null || getView() == null) return;
                event = response.events;
                for (int i = 0; i < event.resources.size(); i++) {
                    Resource resource = event.resources.get(i);
                    if (resource.cateogry != null && resource.cateogry.equalsIgnoreCase("icon")) {
                        event.iconPath = resource.file;
                        event.resources.remove(resource);
                        break;
                    }
                }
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

    private void setEventDetails() {
        tvName.setText(event.name);
        tvDate.setText(EventDetailFragment.formatDate(event.date, event.getEnd_date()));
        String start = EventDetailFragment.formatTime(event.openTimeLocal);
        String end = EventDetailFragment.formatTime(event.closeTimeLocal);
        if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
            tvTime.setText(String.format("%s - %s", start, end));
            tvTime.setVisibility(View.VISIBLE);
        } else {
            tvTime.setVisibility(View.GONE);
        }
        if (event.places != null && !TextUtils.isEmpty(event.places.name)) {
            tvPlace.setText(TextUtils.isEmpty(event.places.address) ? event.places.name
                    : String.format("%s\n%s", event.places.name, event.places.address));
            tvPlace.setVisibility(View.VISIBLE);
        } else {
            tvPlace.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(event.subText)) {
            tvDescription.setText(Html.fromHtml(event.subText, 0));
        } else {
            tvDescription.setText(TextUtils.isEmpty(event.subTitle) ? "" : event.subTitle);
        }
        setResources(event.resources);

        occurrences.clear();
        if (event.getOccurrences() != null) {
            occurrences.addAll(event.getOccurrences());
        }
        tvDatesTitle.setVisibility(occurrences.isEmpty() ? View.GONE : View.VISIBLE);
        boolean isReservable = event.isReservation != null && event.isReservation;
        lvDates.setAdapter(new DateListAdapter(getContext(), occurrences, this, !occurrences.isEmpty(), isReservable, event.category, event));
    }

    private void setResources(List<Resource> resources) {
        llResources.removeAllViews();
        if (resources == null) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final Resource resource : resources) {
            if (TextUtils.isEmpty(resource.file)) continue;
            if (resource.cateogry != null && resource.cateogry.equalsIgnoreCase("video")) {
                View row = inflater.inflate(R.layout.row_event_video, llResources, false);
                row.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), FullScreenVideoViewActivity.class);
                    intent.putExtra("url", resource.file);
                    startActivity(intent);
                });
                llResources.addView(row);
            } else {
                ImageView imageView = (ImageView) inflater.inflate(R.layout.row_event_image, llResources, false);
                Picasso.get().load(resource.file).placeholder(R.mipmap.ic_launcher).into(imageView);
                llResources.addView(imageView);
            }
        }
    }

    private void getSmartButtons() {
        if (smartButtonModels.size() > 0)
            smartButtonModels.clear();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<SmartButtonModel> call = apiService.getSmartButtons("Event", String.valueOf(eventId));
        call.enqueue(new ApiCallback<SmartButtonModel>((FragmentActivity) getActivity()) {
            @Override
            public void onSuccess(SmartButtonModel smartButtonModel) {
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
        new SmartButtonEventHandler(RecurringDetailFragment.class.getSimpleName(), getActivity(), button, this)
                .handleEvents(null);
    }

    /**
     * One date's button, with the flags DateListAdapter worked out when it bound the row.
     */
    @Override
    public void onReserve(Event.Occurrence occurrence, int position, boolean isEnrollment, boolean isInterested, String buttonText) {
        if (occurrence == null || TextUtils.isEmpty(occurrence.getId()) || event == null) return;
        if (buttonText.equalsIgnoreCase(getString(R.string.str_cancel))) {
            cancelReservation(occurrence.getId());
        } else if (buttonText.equalsIgnoreCase(getString(R.string.str_reserve))) {
            openReserveScreen(occurrence.getId());
        } else if (buttonText.equalsIgnoreCase(getString(R.string.enrollment_requirec))) {
            subscribeCall(SmartButtonEventHandler.TAG_EVENT_TYPE_ENROLL);
        } else if (isEnrollment && isInterested) {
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
    public void reserveEvent() {
        if (event == null || event.id == null) return;
        boolean isReservationEvent = event.isReservation != null && event.isReservation;
        if (!TextUtils.isEmpty(event.browserUrl) && !isReservationEvent) {
            String webpageUrl = event.browserUrl;
            if (!webpageUrl.contains("http")) {
                webpageUrl = "http://" + webpageUrl;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webpageUrl)));
            return;
        }
        boolean isPayment = event.isPayment != null && event.isPayment;
        boolean isPaid = event.relationship != null && event.relationship.isPaid != null && event.relationship.isPaid;
        if (event.relationship != null && event.relationship.getIsReserved() && !(isPayment && !isPaid)) {
            cancelReservation(String.valueOf(event.id));
        } else {
            openReserveScreen(String.valueOf(event.id));
        }
    }

    private void openReserveScreen(String occurrenceOrEventId) {
        BaseFragment reserveFragment;
        if (event.category != null && event.category.equalsIgnoreCase("family")) {
            reserveFragment = FamilyEventFragment.newInstance(occurrenceOrEventId, event, getActivity());
        } else {
            reserveFragment = RecurringReserveFragment.newInstance(occurrenceOrEventId, "", event.id, event);
        }
        if (MainActivity.lay_login != null) MainActivity.lay_login.setVisibility(View.GONE);
        FragmentActivity activity = (FragmentActivity) getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                R.animator.card_flip_right_in, R.animator.card_flip_right_out);
        transaction.replace(activity.getFullContainerId(), reserveFragment, reserveFragment.getClass().getSimpleName());
        transaction.addToBackStack(getClass().getSimpleName());
        transaction.commit();
    }

    private void cancelReservation(String occurrenceOrEventId) {
        showLoader(true);
        Call<SingleEventResponse> call = ApiClient.getClient().create(ApiInterface.class).cancelEvent(occurrenceOrEventId);
        call.enqueue(new ApiCallback<SingleEventResponse>((FragmentActivity) getActivity()) {
            @Override
            public void onSuccess(SingleEventResponse response) {
                showLoader(false);
                if (getContext() == null) return;
                CommonUtils.showToastDialog(getString(R.string.event_cancel_message), getContext());
                onEventChanged();
            }

            @Override
            public void onFailure(Call<SingleEventResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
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
        showLoader(true);
        Call<SingleEventResponse> call = ApiClient.getClient().create(ApiInterface.class).subscribeEvent(url);
        call.enqueue(new ApiCallback<SingleEventResponse>((FragmentActivity) getActivity()) {
            @Override
            public void onSuccess(SingleEventResponse response) {
                showLoader(false);
                if (getContext() == null) return;
                String status = response != null && response.events != null && response.events.relationship != null
                        ? response.events.relationship.subscriptionStatus : null;
                if (getString(R.string.status_active).equalsIgnoreCase(status)) {
                    CommonUtils.showToastDialog(getString(R.string.str_enrolled_message), getContext());
                } else if (getString(R.string.status_pending).equalsIgnoreCase(status)) {
                    CommonUtils.showToastDialog(getString(R.string.str_enrollment_pending_message), getContext());
                } else {
                    CommonUtils.showToastDialog(getString(R.string.str_reminder_set_message), getContext());
                }
                onEventChanged();
            }

            @Override
            public void onFailure(Call<SingleEventResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    private void cancelSubscription(String occurrenceOrEventId) {
        showLoader(true);
        Call<SingleEventResponse> call = ApiClient.getClient().create(ApiInterface.class).cancelSubscription(occurrenceOrEventId);
        call.enqueue(new ApiCallback<SingleEventResponse>((FragmentActivity) getActivity()) {
            @Override
            public void onSuccess(SingleEventResponse response) {
                showLoader(false);
                if (getContext() == null) return;
                CommonUtils.showToastDialog(getString(R.string.str_reminder_removed_message), getContext());
                onEventChanged();
            }

            @Override
            public void onFailure(Call<SingleEventResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    private void onEventChanged() {
        getEventDetails();
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }

    public void openGoogleMap() {
        try {
            if (event == null || event.places == null || event.places.latitude == null || event.places.longitude == null) {
                CommonUtils.showToastDialog("Address is not available for this event", getContext());
            } else {
                String label = !TextUtils.isEmpty(event.places.address) ? event.places.address : event.places.name;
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
     * Puts the next date of the series (today or later) in the calendar, or the event's own date
     * range when it has no dates listed.
     */
    public void putInCalendar() {
        if (event == null) return;
        Date begin = null, end = null;
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        for (Event.Occurrence occurrence : occurrences) {
            Date date = EventDetailFragment.parseDateTime(occurrence.getDate(), occurrence.getTime());
            if (date != null && !date.before(today.getTime())) {
                begin = date;
                end = EventDetailFragment.parseDateTime(occurrence.getDate(), occurrence.getCloseTime());
                break;
            }
        }
        if (begin == null) {
            begin = EventDetailFragment.parseDateTime(event.date, event.openTimeLocal);
            end = EventDetailFragment.parseDateTime(!TextUtils.isEmpty(event.getEnd_date()) ? event.getEnd_date() : event.date, event.closeTimeLocal);
        }
        if (begin == null) {
            CommonUtils.showToastDialog("Date is not available for this event", getContext());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, event.name)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (end != null && end.after(begin) ? end : begin).getTime());
        if (!TextUtils.isEmpty(event.subText)) {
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
}
