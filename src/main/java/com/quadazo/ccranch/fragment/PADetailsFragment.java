/*
 * Shows the detail screen for one park, retail or commercial place, or club, identified by an id
 * and a source label from the fragment arguments. Once the view is built, getParkDetails fetches
 * the record from the endpoint that matches the label, parses it with Gson into oPA and resets the
 * label from the record's type. setParkDetails then fills the name, description, image pager or
 * video, schedule, open status, services, up to three events grouped by date, and the map marker,
 * and it starts getSmartButton to load the entity's action buttons. Membership, follow and
 * reservation requests replace oPA or reload it, then refresh the screen or the buttons. The map
 * marker needs both the GoogleMap and oPA, so whichever of onMapReady and setParkDetails runs
 * second places it; a Timer cycles the image pager until pause or destroy.
 */
package com.quadazo.ccranch.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.CommunityAdapter;
import com.quadazo.ccranch.adapter.FeedAdapter;
import com.quadazo.ccranch.adapter.MyRanchLifeAdapter;
import com.quadazo.ccranch.adapter.PAServiceAdapter;
import com.quadazo.ccranch.adapter.SlideImageViewAdapter;
import com.quadazo.ccranch.adapter.SmartbuttonAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.interfaces.SmartButtonClickHandler;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.PAService;
import com.quadazo.ccranch.model.Reservation;
import com.quadazo.ccranch.model.Resource;
import com.quadazo.ccranch.model.SinglePAResponse;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.AppBarStateChangeListener;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Serves as the click and callback listener for its own adapters, the map fragment, service rows
 * and smart buttons, so the callbacks below are driven by those components rather than by this
 * class.
 */
public class PADetailsFragment extends BaseFragment implements  View.OnClickListener, CommunityAdapter.Listener, OnMapReadyCallback, FeedAdapter.Listener , SmartButtonClickHandler, PAServiceAdapter.ServiceClicked {
    /**
     * Request code given with setTargetFragment when an event detail screen is opened from this
     * one.
     */
    public static final int REQUEST_CODE_PA_DETAILS = 1;
    public static final int REQUEST_CODE_CLUB_DETAILS = 2;
    /**
     * Both factory methods write the target id and source label into the fragment's arguments,
     * which onCreate reads back into these fields, so each instance keeps its own after a restore.
     */
    public int parkSmartId;
    public static int oldParkId;
    /**
     * Read from the arguments in onCreate; with an empty value no detail request is made at all.
     */
    private String fromWhich="";
    private String paName;
    /**
     * Looked up in onViewCreated; most of these come from the collapsing toolbar, while tvDesc
     * lives in the list header view.
     */
    private TextView tvName,tvDesc,tvTime,tvWeek,tvdate,tvStatus,txtSeperator;
    public Context mContext;
    /**
     * Row holding the schedule texts; the clubs layout hides it.
     */
    LinearLayout lnrTime;

    private VideoView videoView;

    private Toolbar toolbar;

    /**
     * Map container inside the list header; setParkDetails shows it only when the record's UI
     * features include "map".
     */
    private LinearLayout header_pa_fragment_map,llService;
    private RelativeLayout relativeLayout;

    /**
     * Event list whose wrapped ListView also carries the description and map header, so the whole
     * detail body scrolls as one list.
     */
    private StickyListHeadersListView lvEvent;

    private static final int DURATION = 400;
    /**
     * Current pager timer; pageSwitcher replaces it, and onPause and onDestroy cancel it.
     */
    public Timer timer;
    /**
     * Index of the next pager item RemindTask will show; it wraps to 0 once it reaches the image
     * count.
     */
    public int page = 0;
    private RecyclerView rvServices;
    AppBarLayout appBarLayout;


    private boolean isExpand;

    /**
     * Loads the action buttons for the current entity, adds a sign-up button in one guest case,
     * and hands the result to the horizontal button list. Called from setParkDetails and after
     * each membership or reservation change.
     */
    public void getSmartButton() {

       FragmentActivity activity;

        // Casting a null activity to DetailActivity does not throw in Java, so a detached fragment
        // still reaches the null check below.
        if (getActivity() instanceof MainActivity) {
          activity  = (MainActivity) getActivity();
        } else {
             activity = (DetailActivity) getActivity();
        }

        if (!isAdded() || activity==null)
            return;

        // Emptied before the request so that, when the reply carries no button list, the old
        // buttons are not shown again.
        if(smartButtonModels.size()>0){
            smartButtonModels.clear();
        }

        ApiInterface apiService =  ApiClient.getClient().create(ApiInterface.class);
        Call<SmartButtonModel> call;
        // The entity kind sent to the server follows fromWhich; any label other than parks or
        // retail, including the clubs label, asks for "Club" buttons.
        if(fromWhich.equalsIgnoreCase(getResources().getString(R.string.parks_amp_amenities))){
            call = apiService.getSmartButtons("Place",String.valueOf(parkSmartId));
        }else if(fromWhich.equalsIgnoreCase(getString(R.string.retail_amp_commercial))){
            call = apiService.getSmartButtons("RetailAndCommercial",String.valueOf(parkSmartId));
        }else {
            call = apiService.getSmartButtons("Club",String.valueOf(parkSmartId));
        }

        call.enqueue(new ApiCallback<SmartButtonModel>(activity) {
            @Override
            public void onSuccess(SmartButtonModel smartButtonModel) {
                showLoader(false);
                // A null button list in the reply keeps the emptied list, so the row is hidden
                // below unless the guest button is added.
                if(smartButtonModel.getSmartButtons() !=null){
                    smartButtonModels = smartButtonModel.getSmartButtons();
                }

                // Guests viewing a retail place that requires membership get an extra
                // sign-up/follow button carrying this place's id as its club id. It is appended
                // after the server list is taken, so it shows last. oPA is set here because this
                // request only starts from setParkDetails or later.
                if(prefrences.isGuest() && fromWhich.equalsIgnoreCase(getString(R.string.retail_amp_commercial)) && oPA.membershipRequired){
                    SmartButtonModel model = new SmartButtonModel();
                    SmartButtonModel.SmartButton smartButton = model.new SmartButton();
                    smartButton.setTitle(getResources().getString(R.string.sign_up_follow_btn));
                    smartButton.setType(SmartButtonEventHandler.TAG_BUTTON_ACTION);
                    smartButton.setAction(SmartButtonEventHandler.TAG_SIGN_UP_FOLLOW);
                    smartButton.setClubId(String.valueOf(parkSmartId));
                    smartButtonModels.add(smartButton);
                }

                if (smartButtonModels != null && !smartButtonModels.isEmpty()) {
                    recSmartbutton.setVisibility(View.VISIBLE);
                } else {
                    recSmartbutton.setVisibility(View.GONE);
                }

                // smartButtonModels may now be a different list object, so the adapter is handed
                // the current reference again.
                smartbuttonAdapter.fillList(smartButtonModels);
            }

            @Override
            public void onFailure(Call<SmartButtonModel> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }



    /**
     * The id and label go into the instance's arguments Bundle, so a fragment restored by the
     * system reads back its own values.
     */
    public  static PADetailsFragment newInstance(int placeId,String from) {

        PADetailsFragment fragment = new PADetailsFragment();
        Bundle args = new Bundle();
        args.putInt("placeId", placeId);
        args.putString("from", from);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the two-argument form, and also sets paName, which the other overload leaves null.
     */
    public static PADetailsFragment newInstance(int placeId,String from,String paName) {

        PADetailsFragment fragment = new PADetailsFragment();
        Bundle args = new Bundle();
        args.putInt("placeId", placeId);
        args.putString("from", from);
        args.putString("name", paName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Horizontal list of smart buttons; hidden while the button list is empty.
     */
    private RecyclerView recSmartbutton;
    private SmartbuttonAdapter smartbuttonAdapter;

    /**
     * Current record for the screen; null until the first detail response, then replaced by each
     * detail, enrollment or reservation reply.
     */
    private OPA oPA;
    /**
     * Null until onMapReady; setParkDetails places the marker only when it is already set.
     */
    private GoogleMap googleMap;
    /**
     * Up to three events from the current record, rebuilt by each setParkDetails call.
     */
    private List<Event> eventArry = new ArrayList<Event>();
    /**
     * Events grouped by their date string; the keys become the list section headers after sorting.
     */
    private HashMap<String, ArrayList<Event>> responseMap = new HashMap<String, ArrayList<Event>>();

    private SlideImageViewAdapter adapter;
    private ViewPager viewPager;
    /**
     * Same list object as oPA.resources when the record has resources, so removing the icon here
     * also removes it from the record.
     */
    public List<Resource> imageUrls;

    private MyRanchLifeAdapter feedAdapter;

    /**
     * Buttons currently shown; starts empty so the adapter has a list before the first reply.
     */
    private List<SmartButtonModel.SmartButton> smartButtonModels = new ArrayList<>();
    private CommunityAdapter eventAdapter;
    /**
     * Always this fragment; handed to SmartButtonEventHandler so it can act on the screen.
     */
    private PADetailsFragment paDetailsFragment;
    /**
     * Shared user preferences singleton; only the guest flag is read here.
     */
    private UserPreferences prefrences =  UserPreferences.getInstance();


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        parkSmartId = getArguments().getInt("placeId");
        fromWhich = getArguments().getString("from");
        paName = getArguments().getString("name");
        // The activity at create time, kept for later context use.
        mContext = getActivity();
        paDetailsFragment = this;

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pa_details_new, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Screen tracking covers only the parks and clubs labels; a retail label records nothing
        // here.
        if(fromWhich.equalsIgnoreCase(getResources().getString(R.string.parks_amp_amenities))){
            RanchLifeApplication.getInstance().trackScreen(getActivity(), "Park & Amenities Detail View");
        }else if(fromWhich.equalsIgnoreCase(getResources().getString(R.string.clubs))){
            RanchLifeApplication.getInstance().trackScreen(getActivity(), "Clubs");
        }

        recSmartbutton = view.findViewById(R.id.recyclerSmartbutton);
        txtSeperator = view.findViewById(R.id.txtSeperator);

        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recSmartbutton.setLayoutManager(manager);
        recSmartbutton.setItemAnimator(new DefaultItemAnimator());
        // The adapter reports clicks to this fragment through SmartButtonClickHandler; it starts
        // with the empty list.
        smartbuttonAdapter = new SmartbuttonAdapter(this,null,"Augmented Button",false);
        smartbuttonAdapter.fillList(smartButtonModels);
        recSmartbutton.setAdapter(smartbuttonAdapter);

        appBarLayout =  view.findViewById(R.id.app_bar_layout);

        videoView =  view.findViewById(R.id.fragment_pa_details_video_view);
        lnrTime = (LinearLayout) view.findViewById(R.id.lnrTime);
        viewPager = (ViewPager)view.findViewById(R.id.fragment_pa_details_viewpager);
        adapter = new SlideImageViewAdapter(getActivity());
        viewPager.setAdapter(adapter);
        lvEvent =  view.findViewById(R.id.fragment_pa_details_listview);
        // Inflated without a parent and added before setAdapter is called further down, the order
        // ListView has long needed for header views.
        View header = getActivity().getLayoutInflater().inflate(R.layout.header_pa_details, null);
        lvEvent.getWrappedList().addHeaderView(header);
        // Section headers scroll with the list instead of pinning at the top.
        lvEvent.setAreHeadersSticky(false);


        ImageView imgbackbtn = (ImageView)view.findViewById(R.id.back_icon);

        imgbackbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this screen first, then sets the shared MainActivity flag and toggles any
                // info window left open on the main map.
                popFragment();
                MainActivity.doublePressed = true;
                if(GoogleMapFragment.currentInfoWindow!=null)
                {
                    GoogleMapFragment.infoWindowManager.toggle(GoogleMapFragment.currentInfoWindow, true);

                }


            }
        });
        toolbar =  view.findViewById(R.id.toolbar1);
        llService = (LinearLayout) view.findViewById(R.id.frament_pa_details_ll_services);
        rvServices = (RecyclerView) view.findViewById(R.id.fragment_pa_details_rv_services);


        AppBarLayout  appBarLayout = (AppBarLayout)view.findViewById(R.id.app_bar_layout);

        // The hosting activity's own up and home icons are switched off here, since this screen
        // draws its own back icon.
        if (getActivity() instanceof MainActivity) {
            AppCompatActivity hBar = ((AppCompatActivity) getActivity());
            hBar.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            hBar.getSupportActionBar().setDisplayShowHomeEnabled(false);

        }

        // Both the collapsed and the expanded state switch off the up arrow on MainActivity; the
        // IDLE state changes nothing. Other hosting activities are left alone.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if(!state.name().equalsIgnoreCase(State.IDLE.toString())) {
                    if (state.name().equalsIgnoreCase(State.COLLAPSED.toString())) { //Collapsed
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        }
                    } else if (state.name().equalsIgnoreCase(State.EXPANDED.toString())) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        }
                    }
                }
            }
        });

        // These views sit inside the toolbar, so they collapse with the app bar.
        tvName = (TextView) toolbar.findViewById(R.id.fragment_pa_details_tv_name);
        tvTime = (TextView) toolbar.findViewById(R.id.header_pa_details_tv_time);
        tvWeek = (TextView) toolbar.findViewById(R.id.header_pa_details_tv_week);
        tvdate=(TextView) toolbar.findViewById(R.id.header_pa_details_tv_date);
        // Nested scrolling on the inner ListView lets its scrolling collapse and expand the app
        // bar in the CoordinatorLayout.
        ViewCompat.setNestedScrollingEnabled(lvEvent.getWrappedList(),true);

        tvDesc = (TextView) header.findViewById(R.id.header_pa_details_tv_details);
        tvStatus = (TextView) toolbar.findViewById(R.id.header_pa_details_tv_status);
        header_pa_fragment_map = (LinearLayout) header.findViewById(R.id.llMap);

        // Adds or reuses the map child fragment inside the list header and asks it for the map.
        addMapFragment(R.id.header_pa_details_fragment_map);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.relLayout);

        // Clubs use a fixed-height header in pixels, 1050 for the app bar and 280 for the toolbar,
        // and hide the schedule and status texts, which the club layout does not use.
        if (fromWhich.equalsIgnoreCase(getResources().getString(R.string.clubs))){
            CoordinatorLayout.LayoutParams layoutParams1 = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            layoutParams1.height = 1050;
            appBarLayout.setLayoutParams(layoutParams1);
            CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
            layoutParams.height = 280;
            toolbar.setLayoutParams(layoutParams);
            CollapsingToolbarLayout.LayoutParams layoutRelativeLayout = (CollapsingToolbarLayout.LayoutParams) relativeLayout.getLayoutParams();
            layoutRelativeLayout.height = 800;
            tvTime.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
            tvWeek.setVisibility(View.GONE);
            lnrTime.setVisibility(View.GONE);
        }


        // The same adapter backs the event list and reports event button taps back through
        // FeedAdapter.Listener.
        feedAdapter = new MyRanchLifeAdapter(getActivity(), this,true);
        lvEvent.setAdapter(feedAdapter);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Runs last, so every view the response fills has already been found.
        getParkDetails();

    }

    /**
     * Returns true as soon as one reservation's state equals name exactly (case-sensitive); an
     * empty list gives false.
     */
    private static boolean containsName(final ArrayList<Reservation> list, final String name){
        for(Reservation reservation: list){
            if(reservation.getState().equals(name)){
                return true;
            }
        }
        return false;
    }




    /**
     * Fetches the record for parkSmartId from the endpoint that matches fromWhich; a label that
     * matches none of the three sends no request. Each reply sets oPA, resets fromWhich from the
     * record's type, converts its open periods and calls setParkDetails.
     */
    public void getParkDetails() {
        FragmentActivity activity;

        if (getActivity() instanceof MainActivity) {
            activity  = (MainActivity) getActivity();
        } else {
            activity = (DetailActivity) getActivity();
        }


        if (!isAdded() || activity==null)
            return;

        ApiInterface apiService =  ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = null;
            // The parks, retail and clubs branches differ only in the endpoint and in the reply
            // key holding the record: "place", "retail" or "club".
            if(fromWhich.equalsIgnoreCase(getResources().getString(R.string.parks_amp_amenities))){

                // The activity is held in a local so the callback can read a string resource from
                // it.
                FragmentActivity activity1 = activity;

                call = apiService.getSingleParkDetails(parkSmartId);

                call.enqueue(new ApiCallback<JsonObject>(activity) {
                    @Override
                    public void onSuccess(JsonObject singlePAResponse) {
                        JsonObject jsonObjectPa = singlePAResponse.getAsJsonObject("place");
                        Gson gson = new Gson();
                        oPA = gson.fromJson(jsonObjectPa, OPA.class);
                        // The record's own type decides the label later calls use: "club:details"
                        // gives the literal "Clubs", "retail:details" the retail string resource,
                        // and anything else "Parks & Amenities". getSmartButton and later reloads
                        // then pick their endpoint from this value.
                        if (jsonObjectPa.get("type").getAsString().equalsIgnoreCase("club:details")) {
                            fromWhich = "Clubs";
                        } else if (jsonObjectPa.get("type").getAsString().equalsIgnoreCase("retail:details")) {
                            fromWhich = activity1.getString(R.string.retail_amp_commercial);
                        } else{
                            fromWhich = "Parks & Amenities";
                        }
                        // Open periods are not mapped by Gson here and are converted separately
                        // into closeTimeHashMap, which the schedule display reads.
                        oPA.closeTimeHashMap = CommonUtils.getOpenCloseMap(jsonObjectPa.getAsJsonObject("open_periods"));
                        setParkDetails();


                    }
                });
            }else if(fromWhich.equalsIgnoreCase(getString(R.string.retail_amp_commercial))){

                FragmentActivity activity1 = activity;

                call = apiService.getSingleRetailsDetails(parkSmartId);

                call.enqueue(new ApiCallback<JsonObject>(activity) {
                    @Override
                    public void onSuccess(JsonObject singlePAResponse) {
                        JsonObject jsonObjectPa = singlePAResponse.getAsJsonObject("retail");
                        Gson gson = new Gson();
                        oPA = gson.fromJson(jsonObjectPa, OPA.class);
                        if (jsonObjectPa.get("type").getAsString().equalsIgnoreCase("club:details")) {
                            fromWhich = "Clubs";
                        } else if (jsonObjectPa.get("type").getAsString().equalsIgnoreCase("retail:details")) {
                            fromWhich = activity1.getString(R.string.retail_amp_commercial);
                        } else{
                            fromWhich = "Parks & Amenities";
                        }
                        oPA.closeTimeHashMap = CommonUtils.getOpenCloseMap(jsonObjectPa.getAsJsonObject("open_periods"));
                        setParkDetails();
                    }
                });
            }else if(fromWhich.equalsIgnoreCase(getResources().getString(R.string.clubs))) {
                FragmentActivity activity1 = activity;
                call = apiService.getSingleClubsDetails(parkSmartId);

                call.enqueue(new ApiCallback<JsonObject>(activity) {
                    @Override
                    public void onSuccess(JsonObject singlePAResponse) {
                        JsonObject jsonObjectPa = singlePAResponse.getAsJsonObject("club");
                        Gson gson = new Gson();
                        oPA = gson.fromJson(jsonObjectPa, OPA.class);
                        if (jsonObjectPa.get("type").getAsString().equalsIgnoreCase("club:details")) {
                            fromWhich = "Clubs";
                        } else if (jsonObjectPa.get("type").getAsString().equalsIgnoreCase("retail:details")) {
                            fromWhich = activity1.getString(R.string.retail_amp_commercial);
                        } else{
                            fromWhich = "Parks & Amenities";
                        }
                        oPA.closeTimeHashMap = CommonUtils.getOpenCloseMap(jsonObjectPa.getAsJsonObject("open_periods"));
                        setParkDetails();

                    }
                });
            }

    }


    @Override
    public void onStart() {
        super.onStart();
        setTitle("");
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Fills every view from oPA. It may run again after a reload or membership change, so it
     * clears the event state it rebuilds; text fields and adapters are overwritten.
     */
    private void setParkDetails() {
        // The button request starts before the null check, so buttons load even when no record is
        // set.
        getSmartButton();
        if(oPA==null){
            return;
        }
        tvName.setText(oPA.name.trim());
        CommonUtils.setDynamicFontSize(tvName,14);
        // Flag 0 is Html.FROM_HTML_MODE_LEGACY; this two-argument overload needs API level 24 or
        // higher.
        tvDesc.setText(Html.fromHtml(oPA.subText, 0));

        imageUrls=new ArrayList<>();
        if (oPA.resources != null && !oPA.resources.isEmpty()) {
            imageUrls = oPA.resources;
        }

        // Removes only the first resource with category "icon" and stops, so it never steps past a
        // removed element. Because the list is shared, the video search below no longer sees that
        // icon either.
        for (int i = 0; i < imageUrls.size(); i++) {
            Resource resource = imageUrls.get(i);
            if (resource.cateogry.equalsIgnoreCase("icon")) {
                imageUrls.remove(resource);
                break;
            }
        }

        // The services section appears only when the record lists at least one service; the
        // adapter receives the whole record plus this fragment as click listener.
        List<PAService> services = oPA.getServices();
        if(services !=null && oPA.getServices().size() > 0){
            llService.setVisibility(View.VISIBLE);
            rvServices.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
            rvServices.setAdapter(new PAServiceAdapter(getContext(), oPA,this));
        }else{
            llService.setVisibility(View.GONE);
        }




        // With no images the pager adapter keeps whatever it held before.
        if (imageUrls.size()>0) {
            adapter.setItems(imageUrls);
        }

        // With the "schedule" feature, the week and time views show today's hours when
        // OPA.getOpenCloseTime finds them. When closeTimeHashMap has entries, the week-days string
        // replaces the time text.
        if (oPA.getUi_features().contains("schedule")) {
            String startTime = "", endTime = "";

            tvWeek.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.VISIBLE);
            OPA.OpenCloseTime ocT = OPA.getOpenCloseTime(oPA);


            if (ocT != null) {
                startTime = OPA.convert12HoursFormat(ocT.open);
                endTime = OPA.convert12HoursFormat(ocT.close);
                tvTime.setText(String.format("%s - %s", startTime, endTime));
            }
            StringBuilder stringBuilder = new StringBuilder();

            if (!oPA.closeTimeHashMap.isEmpty()) {

                tvTime.setVisibility(View.GONE);
                stringBuilder.append(OPA.getWeekDaysString(oPA).toString());

            }

            if(!stringBuilder.toString().isEmpty()) {

                Log.e("week&date", stringBuilder.toString());
                // Indexing up to date[5] needs at least six space-separated words in the week
                // string; a shorter string throws ArrayIndexOutOfBoundsException here.
                String date[] = stringBuilder.toString().split(" ");

                String day = date[0];
                String Cday = date[1];

                String month = date[2];

                String time = date[4];
                String cTime = date[5];
                tvWeek.setText(stringBuilder.toString());
            }else{
                tvWeek.setVisibility(View.GONE);
            }

        } else {
            // Without a schedule the toolbar shrinks to 280 px and the header row loses its
            // margins, so no gap is left where the time texts were.
            CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
            layoutParams.height = 280;
            CollapsingToolbarLayout.LayoutParams layoutRelativeLayout = (CollapsingToolbarLayout.LayoutParams) relativeLayout.getLayoutParams();
            layoutRelativeLayout.setMargins(0, 0, 0, 0);
            relativeLayout.setLayoutParams(layoutRelativeLayout);
            toolbar.setLayoutParams(layoutParams);
            tvWeek.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
        }

        // The first resource with category "video" wins. It replaces the image pager with the
        // video view, and no pager timer is started.
        boolean hasVideo = false;
        if (oPA.resources != null && !oPA.resources.isEmpty()) {
            for (Resource resource : oPA.resources) {
                if (resource.cateogry.equalsIgnoreCase("video")) {
                    videoView.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.GONE);
                    hasVideo = true;
                    playVideo(resource);
                    break;
                }
            }
        }

        // Without a video the pager advances every 3 seconds.
        if (!hasVideo) {
            pageSwitcher(3);
        }

        // for open on status
        if (oPA.getUi_features().contains("opening")) {
            tvStatus.setVisibility(View.VISIBLE);
            // The label follows the server's isOpenNow flag, not the local clock.
            if (oPA.isOpenNow) {
                tvStatus.setText("Open Now");
            } else {
                tvStatus.setText("Closed");
            }
        } else {
            tvStatus.setVisibility(View.GONE);
        }

        // Clears both the list and the date map so a reload does not double the events; when the
        // list is already empty the map was never filled.
        if (eventArry.size()>0){
            eventArry.clear();
            responseMap.clear();
        }
        // at most the first three events are shown
        int i = 0;
        // oPA.events must be non-null here; a record without an events array throws
        // NullPointerException.
        for (Event event : oPA.events) {
            eventArry.add(event);
            i++;
            if (i >= 3)
                break;
        }



        // Moves each event's first icon resource into iconPath and out of its resources, so only
        // the remaining resources count as media.
        for(int i1 = 0; i1 < eventArry.size(); i1++) {

            Event event = eventArry.get(i1);
            if (event.resources != null && !event.resources.isEmpty()) {
                for (int j = 0; j < event.resources.size(); j++) {
                    Resource resource = event.resources.get(j);
                    if (resource.cateogry.equalsIgnoreCase("icon")) {
                        event.iconPath = resource.file;
                        event.resources.remove(resource);
                        break;
                    }
                }
            }
        }

        // Groups events with a non-empty date under that exact date string; events without a date
        // are left out of the map and so are not shown.
        for(int i1 = 0; i1 < eventArry.size(); i1++) {
            Event event = eventArry.get(i1);
            if (!TextUtils.isEmpty(event.date)) {

                ArrayList<Event> arrEvent = responseMap.get(event.date);
                if (arrEvent == null) {
                    arrEvent = new ArrayList();
                }
                arrEvent.add(event);
                // Trims each group to its size, which is at most three events.
                arrEvent.trimToSize();
                responseMap.put(event.date, arrEvent);

            }

            // A second icon pass: after the first pass removed the first icon, this one takes a
            // further icon resource if the event has one, overwriting iconPath with that file.
            if (event.resources != null && !event.resources.isEmpty()) {
                for (int j = 0; j < event.resources.size(); j++) {
                    Resource resource = event.resources.get(j);
                    if (resource.cateogry.equalsIgnoreCase("icon")) {
                        event.iconPath = resource.file;
                        event.resources.remove(resource);
                        break;
                    }
                }

            }
        }
        ArrayList<String> list = new ArrayList<String>(responseMap.keySet());

        // Both dates are reformatted into yyyy-MM-dd and compared as strings. Because the fields
        // are zero-padded from year down to day, text order is date order, so month 09 sorts
        // before month 10.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {

                String from = "yyyy-MM-dd";
                String to = "yyyy-MM-dd";

                String date1 = CommonUtils.getDateFormat(s1,from,to);
                String date2 = CommonUtils.getDateFormat(s2,from,to);

                return date1.compareTo(date2);
            }
        });

        // The adapter gets the grouped events and the header keys in sorted order.
        feedAdapter.addEvents(responseMap, list);

        // When the map is not ready yet, onMapReady places the marker later from the same oPA.
        if (oPA.getUi_features().contains("map")) {
            header_pa_fragment_map.setVisibility(View.VISIBLE);
            if (googleMap!=null) {
                setMarkers();
            }

        } else {
            header_pa_fragment_map.setVisibility(View.GONE);
        }


    }

    /**
     * Only the buttons are reloaded, so the rest of the screen keeps the views drawn from the old
     * record.
     */
    private void updateRelationship() {
        getSmartButton();
    }





    /**
     * Streams the resource's file URI into the video view and starts playback at once.
     */
    private void playVideo(Resource r) {

        Uri uri = Uri.parse(r.file);

        videoView.setVideoURI(uri);
        videoView.start();
    }








    /**
     * Looks the map fragment up by tag in the child fragment manager first, so a recreated view
     * reuses the restored map fragment instead of adding a second one.
     */
    protected void addMapFragment(int containerId) {
        String tag = SupportMapFragment.class.getName();
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentByTag(tag);
        if (mapFragment == null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            mapFragment = SupportMapFragment.newInstance();
            ft.add(containerId, mapFragment, tag);
            ft.commit();
        }
        // Registers this fragment for onMapReady on both the new and the reused map fragment.
        mapFragment.getMapAsync(this);

    }

    /*
     * Cycles the image pager on the timer started by pageSwitcher.
     * */

    private class RemindTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's background thread; once the fragment is detached it does
            // nothing, since there is no activity to post to.
            if(getActivity()==null) {
                return;
            }
            // ViewPager may only be changed on the UI thread, so the page change is posted there.
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    // With 3 images the ticks show 0, 1 and 2, leaving page at 3; the next tick
                    // jumps to 0 without animation and resets page, and the tick after shows 0
                    // again. With no images every tick simply sets item 0.
                    if (page >= imageUrls.size()) {
                        page = 0;
                        viewPager.setCurrentItem(page, false);
                    } else {
                        viewPager.setCurrentItem(page++);
                    }
                }
            });
        }
    }
        /* helper to set page switcher*/

    public void pageSwitcher(int seconds) {
        // A cancelled Timer cannot be scheduled again, so any old one is cancelled and a new one
        // made.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Starts at once, then repeats every seconds * 1000 ms, so pageSwitcher(3) fires every
        // 3000 ms.
        timer.scheduleAtFixedRate(new RemindTask(), 0, seconds * 1000);
    }

    @Override
    public void onClick(final View view) {
        view.getId();

        throw new RuntimeException("Unhandled action");
    }




    /**
     * Toggles the current place's reservation with an empty JSON body and reports the new state.
     * oPA must already be loaded, since its id builds the request path.
     */
    public void reservePA() {


        FragmentActivity activity;

        if (getActivity() instanceof MainActivity) {
            activity  = (MainActivity) getActivity();
        } else {
            activity = (DetailActivity) getActivity();
        }

        showLoader(true);
        ApiInterface apiService =  ApiClient.getClient().create(ApiInterface.class);

        JsonObject jsonObject = new JsonObject();

        // The path is relative, for example "places/42/toggle_reservation" for id 42.
        String url = "places/" + oPA.id + "/toggle_reservation";
        Call<SinglePAResponse> call = apiService.togglePlaceReservation(url, jsonObject);

        call.enqueue(new ApiCallback<SinglePAResponse>(activity) {
            @Override
            public void onSuccess(SinglePAResponse singlePAResponse) {
                showLoader(false);
                // A reply without a record keeps the old oPA; the buttons are still reloaded
                // afterwards.
                if (singlePAResponse.opa != null) {
                    oPA = singlePAResponse.opa;
                    if (oPA.reservation != null && !TextUtils.isEmpty(oPA.reservation.status)) {
                        // A status of "pending" means a request was just made; any other non-empty
                        // status is reported as a cancellation.
                        if (oPA.reservation.status.equalsIgnoreCase("pending")) {
                            CommonUtils.showToastDialog("Reservation request has been submitted", getContext());
                        } else {
                            CommonUtils.showToastDialog("Reservation request has been cancelled", getContext());
                        }
                    }

                }
                updateRelationship();

            }

            @Override
            public void onFailure(Call<SinglePAResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });

    }

    /**
     * Joins the club for parkSmartId. The reply's "club" record replaces oPA, the message depends
     * on whether membership is required, and the whole screen is rebuilt.
     */
    public void enrollClub() {

        FragmentActivity activity;

        if (getActivity() instanceof MainActivity) {
            activity  = (MainActivity) getActivity();
        } else {
            activity = (DetailActivity) getActivity();
        }

        showLoader(true);
        ApiInterface apiService =  ApiClient.getClient().create(ApiInterface.class);

        Call<JsonObject> call = apiService.enrollClub(String.valueOf(parkSmartId));

        call.enqueue(new ApiCallback<JsonObject>(activity) {
            @Override
            public void onSuccess(JsonObject singlePAResponse) {

                    showLoader(false);

                    // The reply must carry a "club" object; its open periods are converted the
                    // same way as on the first load.
                    JsonObject jsonObjectPa = singlePAResponse.getAsJsonObject("club");
                    Gson gson = new Gson();
                    oPA = gson.fromJson(jsonObjectPa, OPA.class);

                    if (oPA.isMembershipRequired()) {
                        CommonUtils.showToastDialog(getString(R.string.str_join_club), getContext());
                    } else {
                        CommonUtils.showToastDialog(getString(R.string.str_interested_club), getContext());
                    }
                    oPA.closeTimeHashMap = CommonUtils.getOpenCloseMap(jsonObjectPa.getAsJsonObject("open_periods"));
                    setParkDetails();
                    getSmartButton();


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });

    }

    /**
     * Leaves the club for parkSmartId, mirroring enrollClub: the returned record replaces oPA, a
     * leave or not-interested message shows, and the screen is rebuilt.
     */
    public void cancelEnrollClub() {

        FragmentActivity activity;

        if (getActivity() instanceof MainActivity) {
            activity  = (MainActivity) getActivity();
        } else {
            activity = (DetailActivity) getActivity();
        }

        showLoader(true);
        ApiInterface apiService =  ApiClient.getClient().create(ApiInterface.class);

        Call<JsonObject> call = apiService.cancelEnrollClub(String.valueOf(parkSmartId));

        call.enqueue(new ApiCallback<JsonObject>(activity) {
            @Override
            public void onSuccess(JsonObject singlePAResponse) {
                showLoader(false);

                JsonObject jsonObjectPa = singlePAResponse.getAsJsonObject("club");
                Gson gson = new Gson();
                oPA = gson.fromJson(jsonObjectPa, OPA.class);

                if (oPA.isMembershipRequired()) {
                    CommonUtils.showToastDialog(getString(R.string.str_leave_club), getContext());
                } else {
                    CommonUtils.showToastDialog(getString(R.string.str_not_interested_club), getContext());
                }
                oPA.closeTimeHashMap = CommonUtils.getOpenCloseMap(jsonObjectPa.getAsJsonObject("open_periods"));
                setParkDetails();
                getSmartButton();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });

    }

    /*
     * Hides the main logo title and toolbar while this screen is shown.
     * */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showLogoTitle(false);
            ((MainActivity)getActivity()).showHideToolBar(false);

        }
    }

    /**
     * The casts assume MainActivity; in any other host the ClassCastException is caught and
     * printed. In MainActivity the bar ends up hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            ActionBar sBar = ((MainActivity) getActivity()).getSupportActionBar();
            if(sBar!=null) {
                ((MainActivity) getActivity()).getSupportActionBar().show();
            }
            ((MainActivity) getActivity()).getSupportActionBar().hide();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Stops the pager timer and any playing video so neither keeps running after the fragment is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(timer!=null){
            timer.cancel();
        }
        if(videoView!=null && videoView.isPlaying()){
            videoView.stopPlayback();
        }

    }

    /**
     * The timer is cancelled here but not restarted on resume; only a new setParkDetails call
     * starts another one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(timer!=null){
            timer.cancel();
        }
    }

    /**
     * Hands the place's coordinates and address to an external map app, or shows a message when
     * either coordinate is missing.
     */
    public void openGoogleMap() {

        try{
            if(oPA==null || oPA.latitude==null || oPA.longitude==null){

                CommonUtils.showToastDialog("Address is not available for this event",getContext());
            } else {
                // Builds a geo URI such as "geo:lat,lng?q=address", with the address URI-encoded
                // so spaces and commas stay inside the query.
                String url = String.format(Locale.getDefault(),"geo:%f,%f?q=%s",oPA.latitude,oPA.longitude,Uri.encode(oPA.address));
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                getActivity().startActivity(i);
            }

        }catch (Exception e){
            // Reached for example when no installed app handles the geo intent.
            e.printStackTrace();
            CommonUtils.showToastDialog("No Application found to open direction",getContext());
        }
    }


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    /**
     * Opens the event's detail screen with this fragment as target; post defers the push past the
     * current click handling.
     */
    @Override
    public void onBtnMoreClicked(final Event event) {
        Fragment fragment = EventDetailFragment.newInstance(event.id);
        fragment.setTargetFragment(this, REQUEST_CODE_PA_DETAILS);
        post(() -> pushFragment(fragment));
    }

    /**
     * Keeps the map for later marker updates; the marker waits for oPA, which setParkDetails
     * handles if the data arrives later.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Scroll gestures are off, so dragging over the small header map does not pan it.
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        if (oPA ==null)
            return;
        setMarkers();
    }

    private void setMarkers() {
        // oPA.latitude and longitude are unboxed below, so a place without both gets no marker.
        if (oPA.latitude == null || oPA.longitude == null) {
            return;
        }
        LatLng latLng = new LatLng(oPA.latitude, oPA.longitude);
        MarkerOptions options = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        googleMap.addMarker(options);
        // Centers on the marker at zoom level 15.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,15));
    }

    /**
     * Opens the same event detail screen as the "more" button.
     */
    @Override
    public void onBtnEditClicked(final Event event) {
        Fragment fragment = EventDetailFragment.newInstance(event.id);
        fragment.setTargetFragment(this, REQUEST_CODE_PA_DETAILS);
        post(() -> pushFragment(fragment));
    }

    /**
     * Delegates each button's action to SmartButtonEventHandler, passing the button and this
     * fragment; the source tag is this class's simple name.
     */
    @Override
    public void onSmartButtonClick(SmartButtonModel.SmartButton smartButton) {
        new SmartButtonEventHandler(PADetailsFragment.class.getSimpleName(), getActivity(), smartButton, paDetailsFragment).handleEvents(null);
    }

    /**
     * Opens the single-day calendar for booking a service. It passes the record, ids, price and
     * duration, plus the record's closed days so those days can be handled in the calendar.
     */
    @Override
    public void onServiceClicked(OPA model,String sId, int amount, int duration) {
        List<String> daysCloseList = model.GetCloseDaysList();


        Fragment fragment = CalenderFragmentSingle.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data",model);
        bundle.putString("id", ""+parkSmartId);
        bundle.putString("sid", ""+sId);
        bundle.putInt("amount", amount);
        bundle.putInt("duration", duration);
        bundle.putBoolean("isService", true);
        // The cast needs GetCloseDaysList to return an ArrayList; any other List type throws
        // ClassCastException here.
        bundle.putSerializable("days", (ArrayList) daysCloseList);

        fragment.setArguments(bundle);


        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

         /* animation*/
        fragmentTransaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                R.animator.card_flip_right_in, R.animator.card_flip_right_out);

        // This fragment is hidden, then the calendar replaces the full-screen container, and the
        // back stack entry named after this class lets Back return.
        fragmentTransaction.hide(this);
        fragmentTransaction.replace(((FragmentActivity) getActivity()).getFullContainerId(), fragment, fragment.getClass().getSimpleName());
        fragmentTransaction.addToBackStack(getClass().getSimpleName());

        fragmentTransaction.commit();
    }

    /**
     * Follows the retail place for parkSmartId without a loader. When the reply's "success" is
     * true it reloads the record through getParkDetails, which uses the retail label set by the
     * first load.
     */
    public void enrollRetails() {
        ApiInterface apiService =  ApiClient.getClient().create(ApiInterface.class);

        Call<JsonObject> call = apiService.enrollRetails(String.valueOf(parkSmartId));

        call.enqueue(new ApiCallback<JsonObject>((FragmentActivity) getActivity()) {
            @Override
            public void onSuccess(JsonObject singlePAResponse) {
                // The reply must contain a boolean "success"; if it is false, nothing is shown.
                if(singlePAResponse.get("success").getAsBoolean()){
                    CommonUtils.showToastDialog(getContext().getString(R.string.str_follow_successful),getContext());
                    getParkDetails();
                }
            }
        });
    }


    /**
     * Unfollows the retail place, mirroring enrollRetails: on success it shows a message and
     * reloads the record.
     */
    public void cancelEnrollRetails() {
        ApiInterface apiService =  ApiClient.getClient().create(ApiInterface.class);

        Call<JsonObject> call = apiService.cancelEnrollRetails(String.valueOf(parkSmartId));

        call.enqueue(new ApiCallback<JsonObject>((FragmentActivity) getActivity()) {
            @Override
            public void onSuccess(JsonObject singlePAResponse) {
                if(singlePAResponse.get("success").getAsBoolean()){
                    CommonUtils.showToastDialog(getString(R.string.str_unfollow_successful),getContext());
                    getParkDetails();
                }
            }
        });
    }
}
