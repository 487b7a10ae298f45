/*
 * Shows a list of events of one kind, fetched from the server, and lets the user open an event's
 * detail screen, search the list by keyword, or filter it by a date range picked on a calendar
 * screen. The first argument string is compared against string resources to select the request,
 * the screen title and the detail screen; a non-zero menu id instead loads that menu's events.
 * Server results are kept in eventArray, and both filters read from it and hand their result to
 * the adapter. A date-range result is also kept in a static list that outlives the view, so when
 * the view is recreated it is shown again without a new request. The calendar and search screens
 * are added over this one in the full container, and they report back through
 * getCalendarButtonData and onActivityResult.
 */
package com.quadazo.ccranch.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.view.menu.ActionMenuItem;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.CommunityAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.EventsResponse;
import com.quadazo.ccranch.model.MenuEventsResponse;
import com.quadazo.ccranch.model.Resource;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.ui.CustomFonts.CustomTextViewRegular;
import com.quadazo.ccranch.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;

/**
 * One instance serves as the adapter's listener for detail clicks, as the swipe refresh listener,
 * and as the calendar's confirm and reset listener.
 */
public class RecurringFragment extends BaseFragment implements CommunityAdapter.Listener,
        SwipeRefreshLayout.OnRefreshListener, CalenderFragment.onConfirmAndResetButtonClickedListener {
    /**
     * Argument keys: param1 holds the list kind string, param2 a serialized smart button, param3 a
     * menu id and param4 that menu's title.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    /**
     * Set as the search screen's target request code; onActivityResult reacts only to this value.
     */
    public static final int REQUEST_CODE_EVENT_SEARCH = 12;
    ImageView ivBackFromDetails;
    private String mParam1;
    private ListView lvEvent;
    private CommunityAdapter communityAdapter;
    /**
     * Last list received from the server, kept unfiltered; both filters and the reset paths read
     * from it. It starts empty, so filtering before the first response yields an empty list.
     */
    private ArrayList<Event> eventArray = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;
    private SmartButtonModel.SmartButton smartButton;
    private String searchKeyWord = "";
    private boolean isDateSelected = false;
    /**
     * Static, so every instance shares it and it survives view and fragment recreation. Null means
     * no date-range filter is active. Each newInstance call sets it back to null.
     */
    private static ArrayList<Event> filterEventList;
    CustomTextViewRegular filter_button;
    private String title;
    /**
     * Static guard on the filter button: a click clears it just before adding the calendar, and no
     * further calendar is added until it is true again.
     */
    public static boolean isDoublePressedButton=true;
    AppCompatTextView chat_tool_name;
    /**
     * Zero means no menu; any other value routes loads through getMenuwiseEvents instead of
     * retrieveData.
     */
    private int menuId = 0;

    public static RecurringFragment newInstance(String param1) {
        RecurringFragment fragment = new RecurringFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        // Drops any date-range filter left by an earlier instance, since the list is shared
        // through a static field.
        filterEventList = null;
        return fragment;
    }

    public static RecurringFragment newInstance(String param1, SmartButtonModel.SmartButton smartButton) {
        RecurringFragment fragment = new RecurringFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        // Only the event-listing kind uses this; retrieveData reads its listing period, id and
        // flags to build the request.
        args.putSerializable(ARG_PARAM2, smartButton);
        fragment.setArguments(args);
        filterEventList = null;
        return fragment;
    }
    public static RecurringFragment newInstance(String param1, int Id, String title) {
        RecurringFragment fragment = new RecurringFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        // The id is stored as a boxed Integer, and onCreate reads it back with getInt, which
        // unboxes the stored Integer.
        args.putSerializable(ARG_PARAM3, Id);
        args.putSerializable(ARG_PARAM4, title);
        fragment.setArguments(args);
        filterEventList = null;
        return fragment;
    }
    public RecurringFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            if (getArguments().getSerializable(ARG_PARAM2) != null) {
                smartButton = (SmartButtonModel.SmartButton) getArguments().getSerializable(ARG_PARAM2);
            }
            // A missing id and an id of zero both read as 0, so a zero menu id is treated as no
            // menu and the title argument is not read either.
            if (getArguments().getInt(ARG_PARAM3) != 0) {
                menuId = getArguments().getInt(ARG_PARAM3);
                title=getArguments().getString(ARG_PARAM4);

            }
        }
        // Required for onCreateOptionsMenu to be called, which inflates the menu holding the
        // search item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recurring, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mParam1 must be non-null here because equalsIgnoreCase is called on it, so the fragment
        // has to be built through one of the newInstance methods. A kind that matches none of the
        // six strings is not tracked.
        if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_dining))) {
            RanchLifeApplication.getInstance().trackScreen(getActivity(), "Dining");
        }else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_fitness))) {
            RanchLifeApplication.getInstance().trackScreen(getActivity(), "Fitness");
        }else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_programming))){
            RanchLifeApplication.getInstance().trackScreen(getActivity(), "Programming");
        }else  if(mParam1.equalsIgnoreCase(getString(R.string.happenning_ntoday))) {
            RanchLifeApplication.getInstance().trackScreen(getActivity(), "Upcoming Event View");
        }else  if(mParam1.equalsIgnoreCase(getString(R.string.community_calendar))) {
            RanchLifeApplication.getInstance().trackScreen(getActivity(), "Community View");
        }else  if(mParam1.equalsIgnoreCase(getString(R.string.str_type_event_list))) {
            RanchLifeApplication.getInstance().trackScreen(getActivity(), "Event Listing");
        }
        lvEvent = view.findViewById(R.id.fragment_recurring_listview);
        // This fragment is passed as the adapter's Listener, and its onBtnMoreClicked opens the
        // detail screens.
        communityAdapter = new CommunityAdapter(getActivity(), this, lvEvent);
        lvEvent.setAdapter(communityAdapter);

        ivBackFromDetails = view.findViewById(R.id.ivBackFromDetails);
        // Back handling depends on the host. In MainActivity the back stack decides the next
        // screen; any other host is finished.
        ivBackFromDetails.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // With one back stack entry or fewer, the top entry's name decides. If it matches
                // the stored menu fragment name, the custom menu dialog is reopened and the entry
                // is popped. Any other name restarts MainActivity with the device font scale and
                // finishes the current activity.
                if(getActivity().getSupportFragmentManager().getBackStackEntryCount() <=1 ) {
                    FragmentManager.BackStackEntry fragmentStackBackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);

                    if(!MainActivity.menuItemFragmentName.equals("") && fragmentStackBackEntry.getName().equalsIgnoreCase(MainActivity.menuItemFragmentName)){
                        PAFragment.mainActivity = ((MainActivity) getActivity());
                        PAFragment.mainActivity.openCustomMenuDialog();
                        popFragment();
                    } else {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("DEVICE_FONT_SCALE", MainActivity.deviceFontSize);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }else if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1){
                    popFragment();
                }else {
                    popFragment();
                }
            }
            else{
                // Any host other than MainActivity is finished, and this screen closes with it.
                getActivity().finish();
            }

            // Set after every back click, whichever path was taken.
            MainActivity.doublePressed = true;
        });

        // The header's search icon stands for the toolbar's search item, as the toolbar is hidden.
        view.findViewById(R.id.menu_community_search).setOnClickListener(v -> onOptionsItemSelected(new ActionMenuItem(getContext(), 0, v.getId(), 0, 0, null)));
        // The button toggles. While a date-range filter is active it acts as a reset; otherwise it
        // opens the calendar.
        filter_button = (CustomTextViewRegular) view.findViewById(R.id.filter_button);
        filter_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null filterEventList means the list currently shows a date-range result.
                // This branch restores the default label and style and clears both stored dates in
                // preferences, which the filters read as their bounds.
                if(filterEventList != null) {
                    filter_button.setText("Filter Date Range");
                    filter_button.setTextColor(getResources().getColor(R.color.smartbuttoncolor));
                    filter_button.setBackground(getResources().getDrawable(R.drawable.bg_button_smart_button));
                    CalenderFragment.storeDateInPreference(getContext(), "start_date", "");
                    CalenderFragment.storeDateInPreference(getContext(), "end_date", "");
                    // Restores the last unfiltered server list. It fetches again only when that
                    // list is empty, as after the screen was recreated with the filter kept.
                    communityAdapter.setEvents(eventArray);
                    filterEventList = null;
                    if (eventArray.isEmpty()) onRefresh();
                } else {
                    // Only a click made while the flag is true adds a calendar. The flag is
                    // cleared at once, so a quick second tap adds nothing.
                    if(isDoublePressedButton) {
                        isDoublePressedButton=false;
                        // The calendar gets this fragment as its listener, so its RESET and SEARCH
                        // buttons arrive in getCalendarButtonData.
                        Fragment fragment = CalenderFragment.newInstance(RecurringFragment.this);
                        Bundle b = new Bundle();
                        // Passes the current keyword and date flag, plus a per-kind recurring flag
                        // and search hint. The event-listing kind gets neither extra.
                        b.putString("search", searchKeyWord);
                        b.putBoolean("flag", isDateSelected);
                        if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_dining))) {
                            b.putBoolean("isrecurring", true);
                            b.putString("hint", "Search Dining");
                        } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_fitness))) {
                            b.putBoolean("isrecurring", true);
                            b.putString("hint", "Search Fitness");
                        } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_programming))){
                            b.putBoolean("isrecurring", true);
                            b.putString("hint", "Search Events");
                        } else if(mParam1.equalsIgnoreCase(getString(R.string.happenning_ntoday))) {
                            b.putBoolean("isrecurring", false);
                        } else if(mParam1.equalsIgnoreCase(getString(R.string.community_calendar))) {
                            b.putBoolean("isrecurring", false);
                        }
                        fragment.setArguments(b);
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                                R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                        // This fragment is hidden rather than removed, so its view, list and
                        // fields stay in place under the calendar. Popping the entry shows it
                        // again, which calls onHiddenChanged with false.
                        ft.hide(RecurringFragment.this);
                        // The host must be the app's FragmentActivity, which supplies the
                        // full-screen container id; the cast fails for any other host.
                        ft.add(((com.quadazo.ccranch.activity.FragmentActivity) getActivity()).getFullContainerId(), fragment, fragment.getClass().getSimpleName());
                        // The back stack entry is named after this class, and entry names are what
                        // the back-click handler compares.
                        ft.addToBackStack(getClass().getSimpleName());
                        ft.commit();
                    }
                }
            }
        });
        chat_tool_name = (AppCompatTextView) view.findViewById(R.id.chat_tool_name);
        // Header priority is the explicit menu title, then the smart button's title, then the raw
        // kind string.
        if(title != null) {
            chat_tool_name.setText(title);
        }else if (smartButton != null && smartButton.getTitle() != null) {
            chat_tool_name.setText(smartButton.getTitle());
        } else{
            chat_tool_name.setText(mParam1);
        }
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_community_calendar_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.feed_pink_color);
        // A swipe gesture calls onRefresh on this fragment.
        refreshLayout.setOnRefreshListener(this);
        
        // A filter that survived view recreation is shown directly. No request is made, and the
        // button is shown in its reset state.
        if(filterEventList != null) {
            filter_button.setVisibility(View.VISIBLE);
            filter_button.setText("Reset Date Range Filter");
            filter_button.setTextColor(getResources().getColor(R.color.white));
            filter_button.setBackground(getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
            communityAdapter.setEvents(filterEventList);
        } else if(menuId!=0){
            getMenuwiseEvents(menuId);
        } else {
            retrieveData();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The toolbar title follows the header's priority, but an empty menu title is skipped and
        // a kind string is mapped back to its string resource. An unknown kind with no titles
        // leaves the title unchanged.
        if(title != null && !title.equalsIgnoreCase("")) {
            setTitle(title);
        } else if (smartButton != null && smartButton.getTitle() != null) {
            setTitle(smartButton.getTitle());
        } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_dining))) {
            setTitle(R.string.reoccurring_dining);
        } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_fitness))) {
            setTitle(R.string.reoccurring_fitness);
        } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_programming))){
            setTitle(R.string.reoccurring_programming);
        } else if(mParam1.equalsIgnoreCase(getString(R.string.happenning_ntoday))) {
            setTitle(R.string.happenning_ntoday);
        } else if(mParam1.equalsIgnoreCase(getString(R.string.community_calendar))) {
            setTitle(R.string.community_calendar);
        } else if(mParam1.equalsIgnoreCase(getString(R.string.str_type_event_list))) {
            setTitle(R.string.str_type_event_list);
        }

        // For a MainActivity host, the logo title and toolbar are hidden while this screen shows;
        // other hosts are left as they are.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showLogoTitle(false);
            ((MainActivity) getActivity()).showHideToolBar(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only when the screen is shown again, for example after the calendar or search
        // screen above it is popped. It reapplies the same title chain and toolbar state as
        // onStart.
        if(!hidden) {
            if(title != null && !title.equalsIgnoreCase("")) {
                setTitle(title);
            } else if (smartButton != null && smartButton.getTitle() != null) {
                setTitle(smartButton.getTitle());
            } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_dining))) {
                setTitle(R.string.reoccurring_dining);
            } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_fitness))) {
                setTitle(R.string.reoccurring_fitness);
            } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_programming))){
                setTitle(R.string.reoccurring_programming);
            } else if(mParam1.equalsIgnoreCase(getString(R.string.happenning_ntoday))) {
                setTitle(R.string.happenning_ntoday);
            } else if(mParam1.equalsIgnoreCase(getString(R.string.community_calendar))) {
                setTitle(R.string.community_calendar);
            } else if(mParam1.equalsIgnoreCase(getString(R.string.str_type_event_list))) {
                setTitle(R.string.str_type_event_list);
            }

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showLogoTitle(false);
                ((MainActivity) getActivity()).showHideToolBar(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the onStart title chain, so a change to that chain must be made here, in onStart
        // and in onHiddenChanged.
        if(title != null && !title.equalsIgnoreCase("")) {
            setTitle(title);
        } else if (smartButton != null && smartButton.getTitle() != null) {
            setTitle(smartButton.getTitle());
        } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_dining))) {
            setTitle(R.string.reoccurring_dining);
        } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_fitness))) {
            setTitle(R.string.reoccurring_fitness);
        } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_programming))){
            setTitle(R.string.reoccurring_programming);
        }else if(mParam1.equalsIgnoreCase(getString(R.string.happenning_ntoday))) {
            setTitle(R.string.happenning_ntoday);
        } else if(mParam1.equalsIgnoreCase(getString(R.string.community_calendar))) {
            setTitle(R.string.community_calendar);
        } else if(mParam1.equalsIgnoreCase(getString(R.string.str_type_event_list))) {
            setTitle(R.string.str_type_event_list);
        }

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showLogoTitle(false);
            ((MainActivity) getActivity()).showHideToolBar(false);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is switched on first, so the loaders below see a refresh in progress and
        // skip the fragment loader. With a date-range filter active, nothing is fetched and the
        // spinner is switched straight off, because a fetch would hand the full list to the
        // adapter.
        refreshLayout.setRefreshing(true);
        if(filterEventList != null) {
            if(refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        } else if(menuId!=0){
            getMenuwiseEvents(menuId);
        } else {
            retrieveData();
        }
    }

    private void retrieveData() {

        // The host must be MainActivity or DetailActivity, or the cast throws. The host is passed
        // to ApiCallback, and its loader is hidden on success.
        final FragmentActivity parentActivity = (getActivity() instanceof MainActivity) ? ((MainActivity) getActivity()) : ((DetailActivity) getActivity());

        // During a swipe refresh the spinner already shows progress, so the fragment loader is
        // shown only when no refresh is running.
        if (!refreshLayout.isRefreshing()) {
            showLoader(true);
        }

        // Create an instance of the API interface.
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        // Pick the call matching the list type.
        Call<EventsResponse> call = null;

        // The list kind picks the endpoint. mParam1 must match one of these six strings for a call
        // to be made.
        if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_dining))) {
            call = apiService.getAllRecurringDining();
        } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_fitness))) {
            call = apiService.getAllRecurringFitness();
        } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_programming))){
            call = apiService.getAllProgramming();
        }else if(mParam1.equalsIgnoreCase(getString(R.string.happenning_ntoday))) {
            call = apiService.getUpcomingEvents();
        } else if(mParam1.equalsIgnoreCase(getString(R.string.community_calendar))) {
            call = apiService.getAllEvents();
        } else if(mParam1.equalsIgnoreCase(getString(R.string.str_type_event_list))) {
            // Needs smartButton, which only the two-argument newInstance supplies; its listing
            // period and id are sent as plain parameters.
            Map<String, String> params = new HashMap<>();
            // Every flag goes as its own "flags[]" parameter.
            params.put("period", smartButton.getListingPeriod());
            params.put("smart_button", smartButton.getId().toString());
            call = apiService.getEventListing(params, smartButton.getListingFlags());
        }

        // Execute the call asynchronously. Get a response via a callback function.
        call.enqueue(new ApiCallback<EventsResponse>(parentActivity) {
            // ApiCallback delivers the parsed body here. The refresh flag is still set at this
            // point, so it tells whether the host loader was the one in use.
            @Override
            public void onSuccess(EventsResponse eventsResponse) {
                RecurringFragment.this.showLoader(false);
                if (!refreshLayout.isRefreshing()) {
                    parentActivity.showLoader(false);
                }
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // The old list object is emptied before the field is pointed at the response's
                // list. Any other holder of the old object therefore sees it empty.
                if(eventArray.size() > 0) {
                    eventArray.clear();
                }
                // From here eventArray holds the server's list object itself, or an empty list
                // when the response has none. Both filters read from it.
                eventArray = eventsResponse.events != null ? eventsResponse.events : new ArrayList<>();
                // The filter button is shown only when the response holds at least one event.
                if (eventArray != null && !eventArray.isEmpty()) filter_button.setVisibility(View.VISIBLE);
                else filter_button.setVisibility(View.GONE);
                // For each event, the first resource whose category is icon becomes iconPath and
                // is removed from resources. Example: resources [image, icon, icon] set iconPath
                // from the second entry and leave [image, icon]. The break ends the scan right
                // after the removal, so the index loop never runs over the shortened list. Every
                // resource scanned must have a non-null category.
                for(int i = 0; i < eventArray.size(); i++) {
                    Event event = eventArray.get(i);
                    if (event.resources != null && !event.resources.isEmpty()) {
                        for (int k = 0; k < event.resources.size(); k++) {
                            Resource temp = event.resources.get(k);
                            if (temp.cateogry.equalsIgnoreCase("icon")) {
                                event.iconPath = temp.file;
                                event.resources.remove(temp);
                                break;
                            }
                        }
                    }
                }
                // The full server list goes to the adapter; an earlier keyword or date-range
                // filter is not applied again here.
                communityAdapter.setEvents(eventArray);
            }
        });
    }

    /**
     * Same flow as retrieveData, but the events come from the menu with the given id.
     */
    private void getMenuwiseEvents(int menuId){
        final FragmentActivity activity = (getActivity() instanceof MainActivity) ? ((MainActivity) getActivity()) : ((DetailActivity) getActivity());
        if (!refreshLayout.isRefreshing()) {
            showLoader(true);
        }

        // Create an instance of the API interface.
        ApiInterface apiService =  ApiClient.getClient().create(ApiInterface.class);

        Call<MenuEventsResponse> call = apiService.getMenuEventDetails(menuId);

        // Execute the call asynchronously. Get a response via a callback function.
        call.enqueue(new ApiCallback<MenuEventsResponse>(activity) {
            @Override
            public void onSuccess(MenuEventsResponse eventsResponse) {
                // Only the fragment loader is hidden here, and only when no swipe refresh is
                // running; unlike retrieveData, the host loader is left alone.
                if(!refreshLayout.isRefreshing()) {
                    RecurringFragment.this.showLoader(false);
                }
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if(eventArray.size() > 0) {
                    eventArray.clear();
                }
                // The response's menu must be non-null. A null event list becomes an empty one,
                // which hides the filter button.
                eventArray = eventsResponse.getMenu().getEvents() != null ? eventsResponse.getMenu().getEvents() : new ArrayList<>();
                if (eventArray != null && !eventArray.isEmpty()) filter_button.setVisibility(View.VISIBLE);
                else filter_button.setVisibility(View.GONE);
                // Same icon extraction as in retrieveData: the first icon resource moves to
                // iconPath and is removed.
                for(int i = 0; i < eventArray.size(); i++) {
                    Event event = eventArray.get(i);
                    if (event.resources != null && !event.resources.isEmpty()) {
                        for (int k = 0; k < event.resources.size(); k++) {
                            Resource temp = event.resources.get(k);
                            if (temp.cateogry.equalsIgnoreCase("icon")) {
                                event.iconPath = temp.file;
                                event.resources.remove(temp);
                                break;
                            }
                        }
                    }
                }
                communityAdapter.setEvents(eventArray);
            }
        });

    }

    /**
     * Picks a detail screen from the list kind and, for the event-listing kind, from the event's
     * category and type. Each push is wrapped in a Runnable handed to post, not done directly. A
     * kind matching no branch opens nothing.
     */
    @Override
    public void onBtnMoreClicked(final Event event) {
        // redirect to details screen
        if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_dining))) {
            // Recurring kinds open the recurring detail screen with their kind string, an empty
            // second argument and the event id.
            final Fragment fragment = RecurringDetailFragment.newInstance(getString(R.string.reoccurring_dining), "", event.id);

            post(new Runnable() {
                @Override
                public void run() {
                    pushFragment(fragment);
                }
            });
        } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_fitness))) {
            final Fragment fragment = RecurringDetailFragment.newInstance(getString(R.string.reoccurring_fitness), "", event.id);
            post(new Runnable() {
                @Override
                public void run() {
                    pushFragment(fragment);
                }
            });
        } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_programming))){
            final Fragment fragment = RecurringDetailFragment.newInstance(getString(R.string.reoccurring_programming), "", event.id);
            post(new Runnable() {
                @Override
                public void run() {
                    pushFragment(fragment);
                }
            });
        } else if(mParam1.equalsIgnoreCase(getString(R.string.happenning_ntoday))) {
            final Fragment fragment = EventDetailFragment.newInstance(event.id);
            // Event details get this fragment as target with request code 1. onActivityResult here
            // acts only on REQUEST_CODE_EVENT_SEARCH, so results with code 1 only reach the
            // superclass.
            fragment.setTargetFragment(this, 1);
            post(new Runnable() {
                @Override
                public void run() {
                    pushFragment(fragment);
                }
            });
        } else if(mParam1.equalsIgnoreCase(getString(R.string.community_calendar))) {
            final Fragment fragment = EventDetailFragment.newInstance(event.id);
            fragment.setTargetFragment(this, 1);
            post(new Runnable() {
                @Override
                public void run() {
                    pushFragment(fragment);
                }
            });
        }else if(mParam1.equalsIgnoreCase(getString(R.string.str_type_event_list))) {
            // Checks run in order, category first and type last. An event with a matched category
            // never reaches the reservation check, and an event matching none of the checks opens
            // nothing.
            if (!TextUtils.isEmpty(event.category) && (event.category.equals("regular") || event.category.equals("family"))) {
                final Fragment fragment = EventDetailFragment.newInstance(event.id);
                fragment.setTargetFragment(this, 1);
                post(new Runnable() {
                    @Override
                    public void run() {
                        pushFragment(fragment);
                    }
                });

            }else if (!TextUtils.isEmpty(event.category) && (event.category.equals("recurring.fitness") || event.category.equals("recurring.dining"))) {

                String headerText = "";

                if(event.category.equalsIgnoreCase("recurring.dining")) {
                    headerText = getString(R.string.reoccurring_dining);
                } else  {
                    headerText = getString(R.string.reoccurring_fitness);
                }
                // The raw category string, not a string resource, is passed as the kind to the
                // recurring detail screen.
                final Fragment fragment = RecurringDetailFragment.newInstance(event.category, "", event.id);
                post(new Runnable() {
                    @Override
                    public void run() {
                        pushFragment(fragment);
                    }
                });

            }else if (!TextUtils.isEmpty(event.category) && (event.category.equals("multiday"))) {

                // Multiday events also use the recurring detail screen, with their category string
                // as the kind.
                final Fragment fragment = RecurringDetailFragment.newInstance(event.category, "", event.id);
                post(new Runnable() {
                    @Override
                    public void run() {
                        pushFragment(fragment);
                    }
                });

            }else if (!TextUtils.isEmpty(event.category) && (event.category.equals("recurring.regular") || event.category.equals("recurring.subscription"))) {
                final Fragment fragment = RecurringDetailFragment.newInstance(event.category, "", event.id);
                post(new Runnable() {
                    @Override
                    public void run() {
                        pushFragment(fragment);
                    }
                });

            }else if (!TextUtils.isEmpty(event.type) && (event.type.equals("approved-reservation-event"))) {
                // Reservation events open the place's detail screen by place id. The event's
                // places and its id must be non-null.
                final Fragment fragment = PADetailsFragment.newInstance(event.places.id.intValue(), getString(R.string.parks_amp_amenities));
                fragment.setTargetFragment(this, 1);
                post(new Runnable() {
                    @Override
                    public void run() {
                        pushFragment(fragment);
                    }
                });
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left in the menu before this screen's menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_community, menu);

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showLogoTitle(false);
            ((MainActivity) getActivity()).showHideToolBar(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Matches both the real menu item and the header icon, because the header icon's view id
        // equals the menu item id.
        if (item.getItemId() == R.id.menu_community_search) {
            final Fragment fragment = SearchEventFragment.newInstance();
            // The search screen gets the same keyword, date flag, recurring flag and hint that the
            // calendar receives.
            Bundle b = new Bundle();
            b.putString("search", searchKeyWord);
            b.putBoolean("flag", isDateSelected);
            if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_dining))) {
                b.putBoolean("isrecurring", true);
                b.putString("hint", "Search Dining");
            } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_fitness))) {
                b.putBoolean("isrecurring", true);
                b.putString("hint", "Search Fitness");
            } else if(mParam1.equalsIgnoreCase(getString(R.string.reoccurring_programming))){
                b.putBoolean("isrecurring", true);
                b.putString("hint", "Search Events");
            }else if(mParam1.equalsIgnoreCase(getString(R.string.happenning_ntoday))) {
                b.putBoolean("isrecurring", false);
            } else if(mParam1.equalsIgnoreCase(getString(R.string.community_calendar))) {
                b.putBoolean("isrecurring", false);
            }
            fragment.setArguments(b);
            // The search screen reports back through onActivityResult with this request code.
            fragment.setTargetFragment(this, REQUEST_CODE_EVENT_SEARCH);

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // Hidden as for the calendar, but added without the flip animation.
            ft.hide(this);
            ft.add(((com.quadazo.ccranch.activity.FragmentActivity) getActivity()).getFullContainerId(), fragment, fragment.getClass().getSimpleName());
            ft.addToBackStack(getClass().getSimpleName());
            ft.commit();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results with this request code, an OK status and data are taken; anything else
        // leaves the current list as it is.
        if (requestCode == REQUEST_CODE_EVENT_SEARCH && resultCode == Activity.RESULT_OK && data != null) {
            // A missing search extra gives null, which TextUtils.isEmpty in filterEvents treats as
            // no keyword.
            searchKeyWord = data.getStringExtra("search");
            isDateSelected = data.getBooleanExtra("flag", false);
            filterEvents();
        }
    }

    /**
     * filter events by selected date range (pick from the calendar)
     */
    private void filterEventsBySelectedDateRange() {
        // Builds the date-range result from the full server list. Both bounds are parsed from
        // calendar strings stored in preferences, and event dates are compared at day level after
        // their times are dropped.
        ArrayList<Event> tempArrayList = new ArrayList<>();
        String startDate = CalenderFragment.getDateInPreference(getContext(),"start_date");
        String endDate = CalenderFragment.getDateInPreference(getContext(),"end_date");
        Date filterStartDate = getDate(startDate);
        Date filterEndDate = getDate(endDate);
        // An event is skipped if its dates fail to parse, or if either bound fails to parse.
        for (int i = 0; i < eventArray.size(); i++) {

            Event event = eventArray.get(i);

            String eventStartDateString = String.format("%s %s", event.date, event.openTimeLocal);
            // The end uses end_date when the event has one; otherwise it uses the start date with
            // the close time.
            String eventEndDateString = (event.getEnd_date() != null) ? String.format("%s %s", event.getEnd_date(), event.closeTimeLocal) : String.format("%s %s", event.date, event.closeTimeLocal);
            Date eventStartDate = getDate(eventStartDateString, true);
            Date eventEndDate = getDate(eventEndDateString, true);
            if(filterStartDate == null || filterEndDate == null || eventStartDate == null || eventEndDate == null) continue;

            // One-off categories are kept when the event starts on the filter start, or starts
            // after it and ends on or before the filter end. Example with a range from day 3 to
            // day 10: an event on day 5 is kept, an event from day 5 to day 12 is not, and an
            // event starting on day 2 is not.
            if (!TextUtils.isEmpty(event.category) && (event.category.equals("regular") || event.category.equals("offer") || event.category.equals("alert") || event.category.equals("family"))) {

                if (filterStartDate.equals(eventStartDate) ||
                        (eventStartDate.after(filterStartDate) && (filterEndDate.equals(eventEndDate) || eventEndDate.before(filterEndDate)))) {
                    tempArrayList.add(event);
                    Log.v("EVENT_DATE", "if event name = " + event.name);
                }

            } else if (!"recurring.fitness".equals(event.category) && !"recurring.dining".equals(event.category) && !"recurring.regular".equals(event.category)) {

                // Every category other than the four one-off and three recurring ones lands in
                // this branch, including multiday and recurring.subscription.
                if ("multiday".equals(event.category)) {

                    // An event with occurrences is kept at its first occurrence whose date passes
                    // both tests. Given the first test, on or before the filter end, the second
                    // holds when the date is on or after the filter start, or equals the filter
                    // end. The break makes sure the event is added only once.
                    if(event.getOccurrences() != null && !event.getOccurrences().isEmpty()) {

                        Iterator<Event.Occurrence> occurrenceIterator = event.getOccurrences().iterator();
                        while (occurrenceIterator.hasNext()) {
                            Event.Occurrence occurrence = occurrenceIterator.next();
                            String occurrenceEndDateString = String.format("%s %s", occurrence.getDate(), null);
                            Date occurrenceEndDate = getDate(occurrenceEndDateString, true);
                            if ((occurrenceEndDate.equals(filterEndDate) || occurrenceEndDate.before(filterEndDate)) && (filterStartDate.equals(occurrenceEndDate) || occurrenceEndDate.after(filterStartDate) || filterEndDate.equals(occurrenceEndDate) || filterEndDate.before(occurrenceEndDate))) {
                                tempArrayList.add(event);
                                Log.v("EVENT_DATE", "occurrence event name = " + event.name);
                                break;
                            }
                        }

                    } else {
                        // A multiday event without occurrences falls back to the one-off rule on
                        // its own start and end.
                        if (filterStartDate.equals(eventStartDate) || (eventStartDate.after(filterStartDate) && (filterEndDate.equals(eventEndDate) || eventEndDate.before(filterEndDate)))) {
                            tempArrayList.add(event);
                            Log.v("EVENT_DATE", "else occurrence event name = " + event.name);
                        }
                    }

                } else {
                    // Remaining categories use the reverse test. They are kept when the range
                    // starts on the event's start, or starts after it and ends on or before the
                    // event's end, so the range lies inside the event. Example: an event from day
                    // 1 to day 20 is kept for a range from day 3 to day 10.
                    if (filterStartDate.equals(eventStartDate) || (filterStartDate.after(eventStartDate) && (filterEndDate.equals(eventEndDate) || filterEndDate.before(eventEndDate)))) {
                        tempArrayList.add(event);
                        Log.v("EVENT_DATE", "else event name = " + event.name);
                    }
                }
            } else {
                // recurring.fitness, recurring.dining and recurring.regular test their occurrences
                // as multiday does, and use the one-off rule when they have none.
                if (event.getOccurrences() != null && !event.getOccurrences().isEmpty()) {
                    Iterator<Event.Occurrence> occurrenceIterator = event.getOccurrences().iterator();
                    while (occurrenceIterator.hasNext()) {
                        Event.Occurrence occurrence = occurrenceIterator.next();
                        String occurrenceEndDateString = String.format("%s %s", occurrence.getDate(), null);
                        Date occurrenceEndDate = getDate(occurrenceEndDateString, true);
                        if ((occurrenceEndDate.equals(filterEndDate) || occurrenceEndDate.before(filterEndDate)) && (filterStartDate.equals(occurrenceEndDate) || occurrenceEndDate.after(filterStartDate) || filterEndDate.equals(occurrenceEndDate) || filterEndDate.before(occurrenceEndDate))) {
                            tempArrayList.add(event);
                            Log.v("EVENT_DATE", "recurring event name = " + event.name);
                            break;
                        }
                    }
                } else {
                    if (filterStartDate.equals(eventStartDate) || (eventStartDate.after(filterStartDate) && (filterEndDate.equals(eventEndDate) || eventEndDate.before(filterEndDate)))) {
                        tempArrayList.add(event);
                        Log.v("EVENT_DATE", "else recurring event name = " + event.name);
                    }
                }
            }

        }
        // The matches are copied into a new static list, so the filter survives view recreation
        // and onRefresh leaves it in place. The adapter gets the local list.
        tempArrayList.trimToSize();
        filterEventList = new ArrayList<Event>();
        filterEventList.addAll(tempArrayList);
        communityAdapter.setEvents(tempArrayList);
    }

    /**
     * filter events by searched event (search from search event screen)
     */
    private void filterEvents() {
        // With no keyword and no date flag, the full server list is shown unchanged.
        if(TextUtils.isEmpty(searchKeyWord) && !isDateSelected) {
            communityAdapter.setEvents(eventArray);
            return;
        }
        ArrayList<Event> tempArrayList = new ArrayList<>();
        String startDate = CalenderFragment.getDateInPreference(getContext(),"start_date");
        String endDate = CalenderFragment.getDateInPreference(getContext(),"end_date");
        // The bounds are read even when no date is selected, but they are used only when
        // isDateSelected is true.
        Date filterStartDate = getDate(startDate);
        Date filterEndDate = getDate(endDate);
        for (int i = 0; i < eventArray.size(); i++) {
            Event event = eventArray.get(i);
            String eventStartDateString = String.format("%s %s", event.date, event.openTimeLocal);
            // Unlike the date-range filter, the end here always uses the event's start date with
            // its close time.
            String eventEndDateString = String.format("%s %s", event.date, event.closeTimeLocal);
            Date eventStartDate = getDate(eventStartDateString, true);
            Date eventEndDate = getDate(eventEndDateString, true);
            // A keyword matches as a case-insensitive substring of the event name, which must be
            // non-null. With a date also selected, the event must pass the one-off range test as
            // well.
            if(!TextUtils.isEmpty(searchKeyWord) && event.name.toLowerCase().contains(searchKeyWord.toLowerCase())) {
                if(isDateSelected) {
                    if(filterStartDate == null || filterEndDate == null || eventStartDate == null || eventEndDate == null) continue;
                    if (filterStartDate.equals(eventStartDate) || (eventStartDate.after(filterStartDate) && (filterEndDate.equals(eventEndDate) || eventEndDate.before(filterEndDate)))) {
                        tempArrayList.add(event);
                    }
                } else {
                    tempArrayList.add(event);
                }
            } else if(TextUtils.isEmpty(searchKeyWord) && isDateSelected) {
                if(filterStartDate == null || filterEndDate == null || eventStartDate == null || eventEndDate == null) continue;
                if (filterStartDate.equals(eventStartDate) || (eventStartDate.after(filterStartDate) && (filterEndDate.equals(eventEndDate) || eventEndDate.before(filterEndDate)))) {
                    tempArrayList.add(event);
                }
            }
        }
        tempArrayList.trimToSize();
        // The result is not stored in filterEventList, so onRefresh and view recreation treat the
        // list as unfiltered.
        communityAdapter.setEvents(tempArrayList);

    }

    /**
     * convert an event date string to a date without time
     *
     * @param date date string
     * @param isEvent unused
     * @return the parsed date, or null if it can't be parsed
     */
    private Date getDate(String date, boolean isEvent) {
        // Drops the time of day. The parsed value is formatted as day, month and year and parsed
        // back, which gives midnight of that day in the default time zone. Any exception during
        // formatting or parsing is caught and gives null.
        Date date_new = CommonUtils.parseStringToDateInYYYYMMDD(date);
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        try {
            return formatter.parse(formatter.format(date_new));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Parses a calendar date string (without year) in the current year.
    private Date getDate(String date) {
        // Stored calendar strings hold a weekday name, a newline, a month name and a two-digit
        // day, with no year. The current year is appended so the pattern can parse them. The
        // result is midnight of that day, which matches the day-level event dates.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE\nMMMM dd yyyy", Locale.getDefault());
        try {
            // The log call parses the same string a second time; a failure there reaches the catch
            // before the return line runs.
            Log.v("calenderDate", "date: " + formatter.parse(date + " " + String.valueOf(year)));
            return formatter.parse(date + " " + String.valueOf(year));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void getCalendarButtonData(String buttonFlag) {
        // RESET shows the full server list again, clears the range filter and pops the calendar.
        // buttonFlag must be non-null, and any value other than RESET or SEARCH does nothing.
        if(buttonFlag.equals("RESET")) {
            communityAdapter.setEvents(eventArray);
            filterEventList = null;
            popFragment();
        } else if (buttonFlag.equals("SEARCH")){
            // SEARCH switches the button to its reset state and applies the range filter from the
            // stored dates; the calendar is not popped here.
            filter_button.setText("Reset Date Range Filter");
            filter_button.setTextColor(getResources().getColor(R.color.white));
            filter_button.setBackground(getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
            filterEventsBySelectedDateRange();
        }
    }


}
