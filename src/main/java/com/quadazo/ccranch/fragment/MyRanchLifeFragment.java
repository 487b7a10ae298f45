/*
 * Home feed screen of the app. After its view is created it wires the map, settings, announcement
 * and check-in buttons, then starts five separate server loads: events, parks and amenities,
 * announcements, smart buttons and user requests; each callback fills only its own section.
 * onResume re-attaches the listeners, registers a local location receiver that drives weather
 * lookups, and reloads the profile into UserPreferences; onPause stops the ripples and removes the
 * receiver. Check-in runs as a chain of three requests: nearby places, linked family members,
 * conditional roles. Other smart buttons go through SmartButtonEventHandler, whose onRoute stores
 * credentials and asks for a password save that onActivityResult completes.
 */
package com.quadazo.ccranch.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SavePasswordRequest;
import com.google.android.gms.auth.api.identity.SignInPassword;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.AnnouncementAdapter;
import com.quadazo.ccranch.adapter.EventsGridAdapter;
import com.quadazo.ccranch.adapter.FeedAdapter;
import com.quadazo.ccranch.adapter.ParkAndAmenitiesAdapter;
import com.quadazo.ccranch.adapter.SlideImageViewAdapter;
import com.quadazo.ccranch.adapter.SmartbuttonAdapter;
import com.quadazo.ccranch.adapter.SmartbuttonDialogAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.checkin.CheckInFragment;
import com.quadazo.ccranch.checkin.FamilyMembersAdapter;
import com.quadazo.ccranch.checkin.NoLocationDialogFragment;
import com.quadazo.ccranch.interfaces.SmartButtonClickHandler;
import com.quadazo.ccranch.interfaces.SmartButtonDialogClickHandler;
import com.quadazo.ccranch.model.AnnouncementModel;
import com.quadazo.ccranch.model.AnnouncementResponse;
import com.quadazo.ccranch.model.Beacon;
import com.quadazo.ccranch.model.CheckinNearyByPlacesModel;
import com.quadazo.ccranch.model.ConditionalRolesResModel;
import com.quadazo.ccranch.model.CredentialsModel;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.EventsResponse;
import com.quadazo.ccranch.model.LinkedFamilyMembersModel;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.OUser;
import com.quadazo.ccranch.model.Resource;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.model.UserRequestModel;
import com.quadazo.ccranch.model.UserResponse;
import com.quadazo.ccranch.nordic.BLEUtils;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.service.GPSTracker;
import com.quadazo.ccranch.service.weather.Model.WeatherData;
import com.quadazo.ccranch.service.weather.Service.APIManager;
import com.quadazo.ccranch.ui.CustomFonts.CustomTextViewRegular;
import com.quadazo.ccranch.ui.CustomFonts.TextViewBold;
import com.quadazo.ccranch.ui.CustomFonts.TextViewExtraBold;
import com.quadazo.ccranch.ui.CustomFonts.TextViewRegular;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.DatabaseHelper;
import com.quadazo.ccranch.utils.ExpandableHeightGridView;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;
import com.quadazo.ccranch.utils.User;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyRanchLifeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, FeedAdapter.Listener, SmartButtonClickHandler, SmartButtonDialogClickHandler, AnnouncementAdapter.onAnnouncementButtonClick, View.OnClickListener, SmartButtonEventHandler.onRouteToMainFrag {

    /**
     * Bundle keys for the credential state. onSaveInstanceState writes the resolving flag and the
     * credential under these keys, and onViewCreated reads the same two back when the fragment is
     * recreated.
     */
    private static final String KEY_CREDENTIAL = "key_credential";
    private static final String KEY_CREDENTIAL_TO_SAVE = "key_credential_to_save";
    private static final String KEY_IS_RESOLVING = "is_resolving";
    /**
     * Request codes for Play services resolutions. resolveResult passes one of them when it starts
     * a resolution. onActivityResult checks for RC_CREDENTIALS_SAVE and clears mIsResolving when
     * that result arrives.
     */
    private static final int RC_CREDENTIALS_READ = 2;
    private static final int RC_CREDENTIALS_SAVE = 3;
    private static final int RC_SIGN_IN = 1;
    /**
     * Static fields, so they point at the views from the most recent onViewCreated. Network
     * callbacks and the lifecycle methods reach the ripples through them: the announcement ripple
     * runs while announcements exist, the AR ripple runs on every resume, and onPause stops both.
     */
    public static RippleBackground rippleBackground, rpb_ar;

    private UserPreferences preferences = UserPreferences.getInstance();
    /**
     * Holds events keyed by their date string, with undated ones under "N/A". Each events response
     * clears it and rebuilds it. setExpandAdapterForEventAndReservation uses its size to decide
     * whether the events heading shows.
     */
    private HashMap<String, ArrayList<Event>> responseMap = new HashMap<>();
    /**
     * Bundle key under which newInstance(String) stores its id argument.
     */
    public static final String ARGS_GUEST_EXPERIANCE_ID = "guest_experiance_id";

    private String TAG = MyRanchLifeFragment.class.getSimpleName();
    private GPSTracker gps;
    private LinearLayout layerHeader, topbar, fragment_button_area, layerTop, flParkViewPager;
    private ViewPager vpAnnouncement, vpEventheader, paListPager;
    private SwipeRefreshLayout refreshLayout;
    private TextView tvGreeting, tvName, tvTemp, tvTempIcon;
    private SlideImageViewAdapter adapter;
    private Handler handler;
    /**
     * A new Timer is created on each pageSwitcher call; it runs RemindTask to rotate the beacon
     * dialog's images.
     */
    public Timer timer;
    private ParkAndAmenitiesAdapter parkAndAmenitiesAdapter;
    private RecyclerView recyclerView;
    private ImageView canceliv, frgment_beacons_iv;
    private StickyListHeadersListView lvMyRanchlife;
    /**
     * Current slide index of the beacon dialog's pager. RemindTask advances it and resets it to 0
     * once it passes the last image.
     */
    private int page = 0;
    private SmartbuttonAdapter smartbuttonAdapter;
    private SmartbuttonDialogAdapter smartbuttondialogAdapter;
    public List<Resource> imageUrls;
    private TextViewExtraBold titletv;
    private TextViewRegular desctv, weektv, timetv, txtAr;
    private RecyclerView smartbtnrv, eventsRecyclerView, recSmartbutton;
    private MapView mapview;
    private LinearLayout headerViewLayer, headerViewLayer_1;
    private CircleIndicator circleIndicator;
    ExpandableHeightGridView expandableHeightGridView;
    /**
     * Set to this in onCreate. It is handed to each SmartButtonEventHandler as the route target,
     * so credential routes come back to onRoute here.
     */
    private MyRanchLifeFragment myRanchLifeFragment;
    View llSuggestedEvents;
    private CustomTextViewRegular txtUserHint;
    private MainActivity parentActivity;
    /**
     * Place of the most recently fetched beacon. The dialog's map callback and setBeconDetails
     * both return early while it is null.
     */
    OPA opa;

    GoogleMap googleMap;
    private Dialog opensettingDialog;
    /**
     * Checked by the weather callback. While it is false, that callback rewrites the temperature
     * text.
     */
    private boolean isBeaconVisible = false;
    private int REQUEST_ENABLE_BT = 10210;


    public static MyRanchLifeFragment newInstance() {
        return new MyRanchLifeFragment();
    }

    /**
     * Puts the id into the arguments bundle under ARGS_GUEST_EXPERIANCE_ID. Arguments are kept by
     * the framework when the fragment is recreated.
     */
    public static MyRanchLifeFragment newInstance(String guest_experiance_id) {
        MyRanchLifeFragment fragment = new MyRanchLifeFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_GUEST_EXPERIANCE_ID, guest_experiance_id);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Records the fragment in myRanchLifeFragment before any view exists, so every smart button
     * handler created later has a route target. The options menu is turned off for this screen.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        MainActivity.doublePressed = true;
        myRanchLifeFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_ranch_life, container, false);
    }

    /**
     * Parks and amenities parsed by retrievePAs. It is cleared on each successful response, and
     * setTextDataVisible reads it alongside eventArry to decide whether to hide the empty-state
     * hint.
     */
    ArrayList<OPA> listPA = new ArrayList<>();
    AppCompatTextView txtEvent;
    /**
     * Stays null until the first announcement response that contains items. The open-request
     * button and onResume both check it for null and emptiness before using it.
     */
    List<AnnouncementModel> announcementList;
    private FrameLayout flFinal;
    /**
     * Replaced by the server's list on each events response. The grid adapter and the date
     * grouping then work on the same Event objects.
     */
    private ArrayList<Event> eventArry = new ArrayList<>();
    RelativeLayout augmentedButton, llCheckin, rlOpenRequest, settingButton;

    AppCompatTextView tvWc, tvAppname;


    /**
     * Views are looked up first because every listener and network callback below writes into
     * them. Then come the horizontal smart button row, the fixed buttons, the refresh layout and
     * the five loads. Saved credential state is restored last, just before buildClients creates
     * the sign-in clients.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reports a screen view under a fixed name each time the view is created.
        RanchLifeApplication.getInstance().trackScreen(getActivity(),"My Maple Hollow App View");
        parentActivity = (MainActivity) getActivity();

        // Stored in the static fields so that network callbacks, onResume and onPause can reach
        // this view's two ripples.
        rippleBackground = view.findViewById(R.id.content);
        rpb_ar = view.findViewById(R.id.rpb_ar);

        ((MainActivity) requireActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.navigation_icon);
        MainActivity.lay_login.setVisibility(View.VISIBLE);
        tvGreeting = view.findViewById(R.id.fragment_feed_tv_greeting);
        tvName = view.findViewById(R.id.fragment_feed_tv_name);
        tvTemp = view.findViewById(R.id.fragment_feed_tv_temp);
        tvTempIcon = view.findViewById(R.id.fragment_feed_tv_icon_temp);
        frgment_beacons_iv = view.findViewById(R.id.frgment_beacons_iv);
        // mDbHelper has to exist before any smart button can lead to onRoute, which writes
        // credentials through it.
        mDbHelper = new DatabaseHelper(requireActivity());
        handler = new Handler();
        layerHeader = view.findViewById(R.id.fragment_feed_header);
        topbar = view.findViewById(R.id.fragment_feed_topbar);
        fragment_button_area = view.findViewById(R.id.fragment_button_area);
        layerTop = view.findViewById(R.id.fragment_feed_layer_top);
        lvMyRanchlife = view.findViewById(R.id.fragment_feed_listview);

        txtAr = view.findViewById(R.id.txtAr);
        txtAr.setVisibility(View.GONE);
        flParkViewPager = view.findViewById(R.id.flParkViewPager);
        recyclerView = view.findViewById(R.id.home_recycler);
        txtEvent = view.findViewById(R.id.txtEvent);
        txtUserHint = view.findViewById(R.id.txtUserHint);
        expandableHeightGridView = view.findViewById(R.id.expandableGridView);
        paListPager = view.findViewById(R.id.vpPAlist);
        circleIndicator = view.findViewById(R.id.indicator);
        headerViewLayer = view.findViewById(R.id.view_feed_header_layer);
        flFinal = view.findViewById(R.id.flLayout);
        recSmartbutton = view.findViewById(R.id.recyclerSmartbutton);
        rlOpenRequest = view.findViewById(R.id.rlOpenRequest);
        augmentedButton = view.findViewById(R.id.ar_button);
        tvWc = view.findViewById(R.id.tvWc);
        tvAppname = view.findViewById(R.id.tvAppname);
        settingButton = view.findViewById(R.id.setting_page);
        eventsRecyclerView = view.findViewById(R.id.event_recycler_new);
        headerViewLayer_1 = view.findViewById(R.id.view_feed_header_layer1);
        llCheckin = view.findViewById(R.id.llCheckin);


        // Smart buttons scroll sideways in a single row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recSmartbutton.setLayoutManager(layoutManager);
        recSmartbutton.setItemAnimator(new DefaultItemAnimator());

        // The adapter also receives the AR button and a label. The list it is filled with below is
        // whatever the last getSmartButton response left, which is empty on first creation;
        // getSmartButton fills it again when its response arrives.
        smartbuttonAdapter = new SmartbuttonAdapter(this, augmentedButton, "Augmented Button", true);
        // Opens the map only when the GPS provider is on and a location permission is held. If the
        // permission is missing, it asks for fine location with request code 1 and stops, so the
        // user must tap again after granting.
        augmentedButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (isGpsEnabled()) {
                    // Permission is requested only when both fine and coarse are missing. Holding
                    // either one lets the map open.
                    if (ActivityCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    } else {

                        // checkInButton() may return null when the feed has no check-in button;
                        // the map screen receives that null as is.
                        GoogleMapFragment googleMapFragment = GoogleMapFragment.newInstance(checkInButton(), getContext());
                        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                        // Replaces the full-screen container with the map. The back stack entry
                        // named after this class lets Back return to the feed.
                        fragmentTransaction.replace(((MainActivity) requireActivity()).getFullContainerId(), googleMapFragment, googleMapFragment.getClass().getSimpleName());
                        fragmentTransaction.addToBackStack(getClass().getSimpleName());
                        fragmentTransaction.commit();

                    }
                } else {
                    // startGps checks the provider again and shows the enable-location prompt only
                    // if GPS is still off.
                    startGps();
                }
            }
        });

        // Fills the row with the list held right now. getSmartButton later refills the same
        // adapter with the server's list.
        smartbuttonAdapter.fillList(smartButtonModels);
        recSmartbutton.setAdapter(smartbuttonAdapter);


        showLogoTitle();
        setNameAndGreeting();

        ((MainActivity) getActivity()).showLogoTitle(true);
        UserPreferences preferences = UserPreferences.getInstance();
        // Shows the last stored temperature straight away. The weather response later stores a new
        // value and rewrites this text.
        tvTemp.setText(String.format(Locale.getDefault(), "%d%s",
                preferences.getTemperature(), getString(R.string.feranhit)));


        refreshLayout = view.findViewById(R.id.fragment_feed_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.community_rose_color, R.color.feed_pink_color, R.color.orange);
        refreshLayout.setOnRefreshListener(this);


        // The frame fills the coordinator with a zero bottom margin, so the content reaches the
        // bottom edge.
        CoordinatorLayout.LayoutParams coordinatorLayoutParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT);
        coordinatorLayoutParams.bottomMargin = 0;
        flFinal.setLayoutParams(coordinatorLayoutParams);

        // The refresh spinner starts 100 dp down and can be pulled to 200 dp. Both values are
        // converted to pixels for the current screen density.
        refreshLayout.setProgressViewOffset(false, (int) CommonUtils.pxFromDp(getActivity(), 100), (int) CommonUtils.pxFromDp(getActivity(), 200));
        // Any scroll of the sticky-header list, however small, hides the top bar and shows the
        // button area. Nothing in this listener brings the top bar back.
        lvMyRanchlife.getWrappedList().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                topbar.setVisibility(View.GONE);
                fragment_button_area.setVisibility(View.VISIBLE);
            }
        });

        setupUI();


        // The five loads run concurrently with no ordering between them. Each callback writes only
        // its own views and fields, and each manages the shared loader itself.
        getMineEvents();
        retrievePAs();
        getAnnouncement(false);
        getSmartButton();
        // Passing "call" makes the response only refresh userRequestList. The value
        // "request_click" would also open the request list screen or show a message.
        retrieveUserRequestDetail("call");


        // Fades the beacon icon from opaque to invisible over 700 ms and back again. With infinite
        // repeats in reverse mode it pulses for as long as the view lives.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(700); //You can manage the blinking time with this parameter
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        frgment_beacons_iv.startAnimation(anim);


        // Guests get a login prompt instead. Other users get the settings screen in the full
        // container with the card-flip animation, and Back returns here.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Constants.user == User.GUEST) {
                    CommonUtils.showToastDialog(getString(R.string.login_dialog_msg), getContext());
                } else {
                    SettingFragment settingFragment = SettingFragment.newInstance("HOME_SETTING");
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                    fragmentTransaction.replace(((MainActivity) getActivity()).getFullContainerId(), settingFragment, settingFragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(getClass().getSimpleName());
                    fragmentTransaction.commit();

                }
            }
        });

        // Opens the announcements screen only when announcementList has items. Before the first
        // response arrives, or when there are none, it shows the no-open-requests message instead.
        rlOpenRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != announcementList && !announcementList.isEmpty()) {
                    AnnouncementFragment announcementFragment = AnnouncementFragment.newInstance(getContext(), announcementList);
                    FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                    fragmentTransaction.replace(((MainActivity) requireActivity()).getFullContainerId(), announcementFragment, announcementFragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(getClass().getSimpleName());
                    fragmentTransaction.commit();
                } else {

                    CommonUtils.showToastDialog(getResources().getString(R.string.you_do_not_have_open_requests_at_this_time), getContext());

                }
            }
        });
        llCheckin = view.findViewById(R.id.llCheckin);


        // Guests only see a message. For other users, if coarse location is already granted the
        // check-in chain starts at once. Otherwise the permissions library asks first, then either
        // starts the same chain or shows the no-location dialog.
        llCheckin.setOnClickListener(v -> {
            if (Constants.user == User.GUEST) {
                CommonUtils.showToastDialog(getString(R.string.guest_user_check_in_msg), getContext());
            } else {


                if (requireActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Clears the shared family-member selection so each new check-in starts with
                    // nobody chosen.
                    FamilyMembersAdapter.lsSelectedFmailyMembersId.clear();
                    callGetNearbyPlaces();
                } else {
                    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                    Permissions.Options options = new Permissions.Options().setRationaleDialogTitle("Info").setSettingsDialogTitle("Warning");
                    Permissions.check(getActivity(), permissions, "Please provide location permission.", options, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            FamilyMembersAdapter.lsSelectedFmailyMembersId.clear();
                            callGetNearbyPlaces();
                        }

                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {

                            NoLocationDialogFragment newFragment = NoLocationDialogFragment.newInstance();
                            newFragment.show(getParentFragmentManager(), "NoLocationDialogFrag");
                        }
                    });

                }
            }


        });


        // Brings back the resolving flag and the credential, so a recreated fragment does not
        // start a second resolution while one is still on screen.
        if (savedInstanceState != null) {
            mIsResolving = savedInstanceState.getBoolean(KEY_IS_RESOLVING);
            mCredential = savedInstanceState.getParcelable(KEY_CREDENTIAL);
        }
        // Null means no account name is preset, so the sign-in client uses the default options.
        buildClients(null);


    }

    /**
     * Signed-in users see their full name in the activity header and in the title, plus a greeting
     * based on the hour. Everyone else sees the welcome text and the fixed app name.
     */
    private void setNameAndGreeting() {
        if (Constants.user == User.NORMAL) {
            MainActivity.tvName.setText(preferences.getName() + " " + preferences.getSurname());
            tvAppname.setText(preferences.getName() + " " + preferences.getSurname());
            setGreeding();
        } else {
            tvWc.setText(getString(R.string.welcome_to));
            tvAppname.setText("Maple Hollow");
        }
    }

    /**
     * Chooses the greeting from HOUR_OF_DAY, which runs 0–23: hours 5–11 give morning and 12–17
     * give afternoon. For example, 17:30 gives hour 17, so Good Afternoon. At 03:00 the hour is 3,
     * which falls into the last branch.
     */
    private void setGreeding() {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        int timeOfDay = c.get(Calendar.HOUR_OF_DAY);

        if (timeOfDay >= 5 && timeOfDay < 12) {
            tvGreeting.setText("Good Morning");
            tvWc.setText("Good Morning");

        } else if (timeOfDay >= 12 && timeOfDay < 18) {
            tvGreeting.setText("Good Afternoon");
            tvWc.setText("Good Afternoon");

        } else if (timeOfDay >= 18 && timeOfDay <= 24 || timeOfDay >= 0 && timeOfDay < 5) {
            // This branch covers hours 18–23 and 0–4, so together the three branches cover every
            // hour of the day.
            tvGreeting.setText("Good Evening");
            tvWc.setText("Good Evening");

        }
    }

    /**
     * Normal users get their first name and guests get the stored guest name. onResume calls this
     * again after it rebuilds a lost user type.
     */
    private void setupUI() {
        UserPreferences preferences = UserPreferences.getInstance();
        if (Constants.user == User.NORMAL) {
            tvName.setText(preferences.getName());
        } else {
            tvName.setText(preferences.getGuestName());
        }
    }

    /**
     * Places the top layer y pixels below its parent's top and gives it a white background. A
     * negative y is ignored and leaves the layout as it was.
     */
    private void moveLayer(int y) {
        if (y >= 0) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, y, 0, 0);
            layerTop.setLayoutParams(layoutParams);
            layerTop.requestLayout();
            layerTop.setBackgroundResource(R.color.white);
        }
    }

    /**
     * Announcements
     */
    private void getAnnouncement(boolean needRefresgLayout) {
        // Announcements drive only the ripple and the list that the open-request button opens. A
        // failed call, or a response with success false, leaves both unchanged.
        MainActivity parentActivity = (MainActivity) getActivity();
        showLoader(true);
        ApiInterface ai = ApiClient.getClient().create(ApiInterface.class);
        ai.getAnnouncements().enqueue(new ApiCallback<AnnouncementResponse>(parentActivity) {
            @Override
            public void onSuccess(AnnouncementResponse announcementResponse) {
                showLoader(false);

                if (announcementResponse.getSuccess()) {
                    if (null != announcementResponse.getAnnouncements() && announcementResponse.getAnnouncements().size() > 0) {
                        announcementList = announcementResponse.getAnnouncements();
                        // The ripple signals that announcements are waiting. A successful response
                        // with no items stops it.
                        rippleBackground.startRippleAnimation();
                    } else {
                        rippleBackground.stopRippleAnimation();
                    }
                }
            }

            @Override
            public void onFailure(Call<AnnouncementResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);

            }
        });
    }

    /**
     * Get the user's P&A list
     */

    private void retrievePAs() {
        // Parses each place by hand so the map built from its open_periods object can be attached
        // to the parsed OPA. During a pull-to-refresh the loader stays hidden, because the refresh
        // spinner is showing and is stopped here instead.
        MainActivity parentActivity = (MainActivity) getActivity();
        if (!refreshLayout.isRefreshing()) showLoader(true);
        ApiClient.getClient().create(ApiInterface.class).getMinePlace().
                enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(JsonObject paResponse) {
                        if (!refreshLayout.isRefreshing())
                            showLoader(false);

                        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                        // Cleared before parsing so that a refresh replaces the places instead of
                        // appending to them.
                        listPA.clear();
                        // Expects a "places" array. Each parsed item is tagged with the "Parks &
                        // Amenities" origin label before it is added.
                        JsonArray jArry = paResponse.getAsJsonArray("places");

                        if (jArry.size() > 0) {

                            Gson gson = new Gson();

                            for (int i = 0; i < jArry.size(); i++) {
                                JsonObject jsonObject = jArry.get(i).getAsJsonObject();

                                OPA opa = gson.fromJson(jsonObject, OPA.class);
                                HashMap<String, OPA.OpenCloseTime> openPeriod = CommonUtils.getOpenCloseMap(jsonObject.getAsJsonObject("open_periods"));
                                opa.closeTimeHashMap = openPeriod;
                                opa.setIsFromWhich("Parks & Amenities");
                                listPA.add(opa);
                            }
                            listPA.trimToSize();

                            // The section is made visible whether or not any places came back, and
                            // also on failure.
                            flParkViewPager.setVisibility(View.VISIBLE);

                            // Each successful response gets a new adapter and a new horizontal
                            // layout manager.
                            parkAndAmenitiesAdapter = new ParkAndAmenitiesAdapter(getActivity(), listPA);
                            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                            recyclerView.setAdapter(parkAndAmenitiesAdapter);
                            recyclerView.setHasFixedSize(true);
                            // Hides the empty hint now that places may exist; events are checked
                            // there too.
                            setTextDataVisible();
                        } else {

                            flParkViewPager.setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        super.onFailure(call, t);
                        flParkViewPager.setVisibility(View.VISIBLE);
                        if (!refreshLayout.isRefreshing())
                            showLoader(false);

                        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                    }

                    // Hides the loader for every HTTP response, in addition to whatever the base
                    // class does with it.
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        super.onResponse(call, response);

                        showLoader(false);

                    }

                });
    }


    /** The feed's check-in button, handed to the map by the AR button; null while the feed has none. */
    private SmartButtonModel.SmartButton checkInButton() {
        // Matches the button type case-insensitively and returns the first match.
        for (SmartButtonModel.SmartButton button : smartButtonModels) {
            if (SmartButtonEventHandler.TAG_CHECK_IN.equalsIgnoreCase(button.getType())) {
                return button;
            }
        }
        return null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again when a screen pushed over it (BaseFragment.pushFragment hides it) is popped,
        // which does not resume it: its toolbar and logo come back as in onResume, and its menu
        // button, which a place's details turn off.
        if (!hidden) {
            ((MainActivity) getActivity()).showLogoTitle(true);
            ((MainActivity) getActivity()).showHideToolBar(true);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs each time the screen comes back. It reapplies the header and ripples, registers the
     * location receiver that onPause removes, asks for weather from the current fix, reloads the
     * profile and re-attaches the button listeners.
     */
    @Override
    public void onResume() {
        super.onResume();

        MainActivity.doublePressed = true;
        if (Constants.user == User.NORMAL) {
            MainActivity.tvName.setText(preferences.getName() + " " + preferences.getSurname());
            // Only signed-in users get the announcement ripple here. Guests skip this block, so
            // their ripple stays as onPause left it.
            if (null != announcementList && !announcementList.isEmpty()) {
                rippleBackground.startRippleAnimation();
            } else {
                rippleBackground.stopRippleAnimation();
            }
        }

        // The AR ripple restarts on every resume, after onPause stopped it.
        rpb_ar.startRippleAnimation();
        showLogoTitle();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showLogoTitle(true);
        mainActivity.showHideToolBar(true);
        getActivity().invalidateOptionsMenu();

        // A new tracker is created on each resume. Weather is requested only when it reports a
        // location with non-zero latitude and longitude and the fragment is still attached.
        gps = new GPSTracker(getActivity());
        // Fixes broadcast locally under this action reach updateLocationBroadcastReceiver until
        // onPause unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                updateLocationBroadcastReceiver, new IntentFilter("com.quadazo.ranchlife.service.TrackerService.UPDATE_LOCATION"));
        if (gps.canGetLocation() && gps.getLocation() != null &&
                gps.getLatitude() != 0 && gps.getLongitude() != 0) {
            if (getActivity() != null && isAdded() && !isDetached()) {
                Location location = gps.getLocation();

                getRequestWeather(location);
            }
        }

        // Constants.user can be null at this point. It is rebuilt from the stored guest flag, and
        // the name is shown again to match.
        if (Constants.user == null) {
            Log.e("TAG", "onResume: got null user");
            if (!UserPreferences.getInstance().isGuest()) {
                Constants.user = User.NORMAL;
            } else {
                Constants.user = User.GUEST;
            }
            setupUI();

        }
        // Refreshes the stored profile on every resume. The result lands in UserPreferences
        // through setUserData.
        getCurrentUserDetails();

        // Attaches the same AR behaviour as onViewCreated, but only while the smart button list is
        // empty.
        if (smartButtonModels.size() == 0) {
            augmentedButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (isGpsEnabled()) {
                        if (ActivityCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        } else {

                            GoogleMapFragment googleMapFragment = GoogleMapFragment.newInstance(checkInButton(), getContext());
                            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                            fragmentTransaction.replace(((MainActivity) requireActivity()).getFullContainerId(), googleMapFragment, googleMapFragment.getClass().getSimpleName());
                            fragmentTransaction.addToBackStack(getClass().getSimpleName());
                            fragmentTransaction.commit();

                        }
                    } else {
                        startGps();
                    }
                }
            });
        }

        // Same settings behaviour as in onViewCreated, attached again on every resume.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Constants.user == User.GUEST) {
                    CommonUtils.showToastDialog(getString(R.string.login_dialog_msg), getContext());
                } else {
                    SettingFragment settingFragment = SettingFragment.newInstance("HOME_SETTING");
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                    fragmentTransaction.replace(((MainActivity) getActivity()).getFullContainerId(), settingFragment, settingFragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(getClass().getSimpleName());
                    fragmentTransaction.commit();

                }
            }
        });

        // Same announcements behaviour as in onViewCreated, attached again on every resume.
        rlOpenRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != announcementList && !announcementList.isEmpty()) {
                    AnnouncementFragment announcementFragment = AnnouncementFragment.newInstance(getContext(), announcementList);
                    FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                    fragmentTransaction.replace(((MainActivity) requireActivity()).getFullContainerId(), announcementFragment, announcementFragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(getClass().getSimpleName());
                    fragmentTransaction.commit();
                } else {

                    CommonUtils.showToastDialog(getResources().getString(R.string.you_do_not_have_open_requests_at_this_time), getContext());

                }
            }
        });
        // Same check-in flow as in onViewCreated, attached again on every resume.
        llCheckin.setOnClickListener(view -> {
            if (Constants.user == User.GUEST) {
                CommonUtils.showToastDialog(getString(R.string.guest_user_check_in_msg), getContext());

            } else {

                if (requireActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    FamilyMembersAdapter.lsSelectedFmailyMembersId.clear();
                    callGetNearbyPlaces();
                } else {
                    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                    Permissions.Options options = new Permissions.Options().setRationaleDialogTitle("Info").setSettingsDialogTitle("Warning");
                    Permissions.check(getActivity(), permissions, "Please provide location permission.", options, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            FamilyMembersAdapter.lsSelectedFmailyMembersId.clear();
                            callGetNearbyPlaces();
                        }

                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            NoLocationDialogFragment newFragment = NoLocationDialogFragment.newInstance();
                            newFragment.show(getParentFragmentManager(), "NoLocationDialogFrag");
                        }
                    });

                }

            }

        });


    }

    /**
     * Loads the buttons for the "Feed" screen. Clearing first means the list stays empty until the
     * response arrives, and checkInButton and onResume's empty check see that. The header layout
     * chosen depends on whether any buttons came back.
     */
    public void getSmartButton() {

        if (smartButtonModels.size() > 0)
            smartButtonModels.clear();

        ApiClient.getClient().create(ApiInterface.class).getSmartButtons("Feed", "").enqueue(new ApiCallback<SmartButtonModel>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(SmartButtonModel eventsResponse) {

                if (null != eventsResponse.getSmartButtons()) {
                    // A null list in the response keeps the cleared, empty list, so the else
                    // branch below shows the alternate header.
                    smartButtonModels = eventsResponse.getSmartButtons();
                }

                if (null != smartButtonModels && !smartButtonModels.isEmpty()) {
                    recSmartbutton.setVisibility(View.VISIBLE);
                    headerViewLayer.setVisibility(View.VISIBLE);
                    headerViewLayer_1.setVisibility(View.GONE);
                } else {
                    recSmartbutton.setVisibility(View.GONE);
                    headerViewLayer.setVisibility(View.GONE);
                    headerViewLayer_1.setVisibility(View.VISIBLE);
                }
                smartbuttonAdapter.fillList(smartButtonModels);
            }

            // On failure the list stays cleared and the row and headers keep their previous
            // visibility.
            @Override
            public void onFailure(Call<SmartButtonModel> call, Throwable t) {
                super.onFailure(call, t);
            }


        });
    }


    /**
     * Builds a custom dialog without a title whose button opens the location settings, or the
     * Bluetooth settings when isBluetooth is true. The close icon only dismisses it.
     */
    private void openSettingAlert(String message, boolean isBluetooth) {

        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_show_setting);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        // The window background is replaced with a drawable of this color, and dimming behind the
        // dialog is turned off.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Back and outside taps don't close it; only the close icon and the settings button do.
        dialog.setCancelable(false);
        TextViewBold tvOpenSettings = dialog.findViewById(R.id.tv_OpenSettings);
        TextViewRegular tvMessage = dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        ImageView iv_close = dialog.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(view -> dialog.dismiss());
        tvOpenSettings.setOnClickListener(view -> {
            if (!isBluetooth) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            } else {
                dialog.dismiss();
                Intent enableBtIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(enableBtIntent);

            }
        });

        dialog.show();


    }

    /**
     * Reports a beacon identifier to the server. A successful response is ignored, and failures go
     * only to the base class's handling.
     */
    private void callTrackingApi(String identifier) {

        ApiClient.getClient().create(ApiInterface.class).trackBeacon(identifier)
                .enqueue(new ApiCallback<ResponseBody>((MainActivity) getContext()) {
                    @Override
                    public void onSuccess(ResponseBody response) {
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                    }
                });

    }


    /**
     * Shared by every weather request. It stores the integer part of the temperature, rewrites the
     * temperature text, then maps the first weather entry's icon code to a glyph string. Codes not
     * listed leave the current icon in place.
     */
    private final ApiCallback<WeatherData> weatherDataApiCallback = new ApiCallback<WeatherData>(parentActivity, false) {
        @Override
        public void onSuccess(WeatherData weatherData) {
            Double temperature = weatherData.getMain().getTemp();
            if (null == temperature) {
                return;
            }

            // intValue truncates toward zero, so 72.9 is stored and shown as 72.
            preferences.setTemperature(temperature.intValue());
            if (null != tvTemp && null != frgment_beacons_iv) {
                if (!isBeaconVisible) {
                    tvTemp.setText(String.format(Locale.getDefault(), "%d%s",
                            temperature.intValue(), tvTemp.getContext().getResources().getString(R.string.feranhit)));

                    tvTemp.setVisibility(View.GONE);
                    frgment_beacons_iv.setVisibility(View.GONE);
                }
            }

            // TextUtils.isEmpty covers both null and "", so a missing icon code stops here and
            // keeps the glyph already shown.
            if (TextUtils.isEmpty(weatherData.getWeather().get(0).getIcon())) {
                return;
            }
            switch (weatherData.getWeather().get(0).getIcon()) {
                case "01d":
                    tvTempIcon.setText(R.string.wi_day_sunny);
                    break;
                case "01n":
                    tvTempIcon.setText(R.string.wi_night_clear);
                    break;
                case "02d":
                    tvTempIcon.setText(R.string.wi_cloudy_gusts);
                    break;
                case "02n":
                    tvTempIcon.setText(R.string.wi_night_cloudy);
                    break;
                case "03d":
                    tvTempIcon.setText(R.string.wi_cloud_down);
                    break;
                case "03n":
                    tvTempIcon.setText(R.string.wi_night_cloudy_gusts);
                    break;
                case "04d":
                    tvTempIcon.setText(R.string.wi_cloudy);
                    break;
                case "04n":
                    tvTempIcon.setText(R.string.wi_night_cloudy);
                    break;
                case "10d":
                    tvTempIcon.setText(R.string.wi_day_rain_mix);
                    break;
                case "10n":
                    tvTempIcon.setText(R.string.wi_night_cloudy_gusts);
                    break;
                case "11d":
                    tvTempIcon.setText(R.string.wi_day_thunderstorm);
                    break;
                case "11n":
                    tvTempIcon.setText(R.string.wi_night_rain);
                    break;
                case "13d":
                    tvTempIcon.setText(R.string.wi_day_snow);
                    break;
                case "13n":
                    tvTempIcon.setText(R.string.wi_night_snow);
                    break;
            }
        }
    };

    /**
     * Sends the coordinates as decimal strings, with the key from resources and "imperial" units.
     * The response goes to the shared callback above.
     */
    private void getRequestWeather(Location location) {
        String lat = String.valueOf(location.getLatitude());
        String lon = String.valueOf(location.getLongitude());
        APIManager.getApiService().getWeatherInfo(lat, lon, "1",
                getResources().getString(R.string.weather_app_id), "imperial").enqueue(weatherDataApiCallback);
    }

    /**
     * Registered in onResume and removed in onPause. Each broadcast carrying a location, received
     * while the fragment is attached, triggers a weather request.
     */
    private final BroadcastReceiver updateLocationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("com.quadazo.ranchlife.ranchlife.TrackerService.LOCATION");
            if (location != null &&
                    getActivity() != null && isAdded() && !isDetached()) {
                getRequestWeather(location);
            }
        }
    };

    /**
     * Balances onResume: both ripples stop if running, and the receiver is removed through
     * parentActivity, the activity captured in onViewCreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (rippleBackground.isRippleAnimationRunning()) {
            rippleBackground.stopRippleAnimation();
        }

        if (rpb_ar.isRippleAnimationRunning()) {
            rpb_ar.stopRippleAnimation();
        }

        LocalBroadcastManager.getInstance(parentActivity)
                .unregisterReceiver(updateLocationBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pull-to-refresh reloads events, smart buttons, places and announcements, but not user
     * requests. The events and places callbacks stop the spinner. An exception from the activity's
     * logo refresh is only printed.
     */
    @Override
    public void onRefresh() {

        getMineEvents();
        getSmartButton();
        retrievePAs();
        getAnnouncement(true);
        try {
            ((MainActivity) getActivity()).getCurrentUserDetailsForLogoUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the returned user into preferences. A response without a user changes nothing, and a
     * failure only hides the loader.
     */
    private void getCurrentUserDetails() {
        showLoader(true);
        ApiInterface ai = ApiClient.getClient().create(ApiInterface.class);
        ai.getCurrentUserDetail().enqueue(new ApiCallback<UserResponse>((MainActivity) getActivity()) {
            @Override
            public void onSuccess(UserResponse userResponse) {
                showLoader(false);
                OUser user = userResponse.users;
                if (null != user) {
                    setUserData(user);
                }

            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    /**
     * Writes each non-null field of the server user into preferences and leaves stored values
     * alone for null fields. The picture and guest flag are the exceptions noted below.
     */
    private void setUserData(OUser user) {
        UserPreferences preferences = UserPreferences.getInstance();
        if (user.id != null) {
            preferences.setUserId(user.id);
        }
        if (user.email != null) {
            preferences.setEmail(user.email);
        }
        if (user.firstName != null) {
            preferences.setName(user.firstName);
        }
        if (user.lastName != null) {
            preferences.setSurname(user.lastName);
        }
        // Unlike the other fields, a missing picture clears the stored one to an empty string.
        if (user.picture != null) {
            preferences.setProfilePicture(user.picture);
        } else {
            preferences.setProfilePicture("");
        }
        if (user.userType != null) {
            preferences.setUserType(user.userType);
        }
        // Only the first fob id is kept. A null or empty list leaves the stored id as it was.
        if (user.fobIds != null && user.fobIds.size() > 0) {
            preferences.setFobID(user.fobIds.get(0));
        }
        // Set on every profile load, whatever the user data contains.
        BLEUtils.blCanShake = true;
        if (user.suspended_account != null) {
            preferences.setSuspendedAccount(user.suspended_account);
        }
        if (user.mobile_id_information != null) {
            preferences.setMobIdInfo(user.mobile_id_information);
        }
        if (user.update_profile_photo != null) {
            preferences.setUpdateDp(user.update_profile_photo);
        }
        if (user.token != null) {
            preferences.setUserToken(user.token);
        }
        if (user.followers != null) {
            preferences.setFollowers(user.followers);
        }
        if (user.isSearchable != null) {
            preferences.setSearchable(user.isSearchable);
        }
        // Structured values are stored as JSON text produced by Gson.
        if (user.suggestedOptions != null) {
            preferences.setSuggestedOptions(new Gson().toJson(user.suggestedOptions));
        }
        if (user.getHidemenus() != null) {
            preferences.setHiddenMenu(new Gson().toJson(user.getHidemenus()));
        }
        if (user.getRoles() != null) {
            preferences.setRoles(new Gson().toJson(user.getRoles()));
        }
        if (user.timeZone != null) {

            preferences.setTimeZone(user.timeZone);

        }
        // Zero counts as missing here, so a server value of 0 weeks never replaces the stored
        // count.
        if (user.getVisible_place_calendar_weeks() != 0) {

            preferences.setVisible_place_calendar_weeks(user.getVisible_place_calendar_weeks());

        }

        // All three privacy flags must be present. If any one is null, none of them is stored.
        if (user.isPhonePrivacy != null && user.isEmailPrivacy != null && user.isAddressPrivacy != null) {
            preferences.setPrivacy(user.isPhonePrivacy, user.isEmailPrivacy, user.isAddressPrivacy);

        }
        if (user.address != null) {

            preferences.setAddress(user.address);

        }

        if (user.getLogoUrl() != null) {

            preferences.setLogoUrl(user.getLogoUrl());

        }

        // Written unconditionally, so the stored guest flag always follows the latest profile.
        // onResume reads it when it rebuilds Constants.user.
        preferences.setGuest(user.isGuest);
    }

    // Get Mine events
    private void getMineEvents() {
        // Loads the user's events, shows them in a two-column grid and groups them by date in
        // responseMap: alerts first, then the rest. Each grouped event's first icon-category
        // resource becomes its iconPath and is removed from its resources.
        showLoader(true);
        // Clears only when events exist. responseMap is filled only from events, so clearing both
        // together starts the grouping fresh.
        if (eventArry.size() > 0) {
            eventArry.clear();
            responseMap.clear();
        }
        MainActivity parentActivity = (MainActivity) getActivity();
        if (!refreshLayout.isRefreshing()) showLoader(true);
        ApiClient.getClient().create(ApiInterface.class).getMyRanchLife().
                enqueue(new ApiCallback<EventsResponse>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(EventsResponse eventsResponse) {
                        if (!refreshLayout.isRefreshing()) showLoader(false);
                        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                        // The grid and the loops below share these Event objects, so the iconPath
                        // changes made below apply to the same objects the grid's adapter holds.
                        eventArry = eventsResponse.events;

                        EventsGridAdapter eventsGridAdapter = new EventsGridAdapter(getContext(), eventArry, MyRanchLifeFragment.this, false);
                        eventsRecyclerView.setAdapter(eventsGridAdapter);
                        eventsRecyclerView.setHasFixedSize(true);
                        recyclerView.setHasFixedSize(true);
                        // Keeps up to 20 off-screen item views cached.
                        eventsRecyclerView.setItemViewCacheSize(20);
                        eventsRecyclerView.setDrawingCacheEnabled(true);
                        eventsRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                        eventsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                        eventsRecyclerView.setItemAnimator(new DefaultItemAnimator());

                        setTextDataVisible();

                        // One list collects undated events from both loops, so "N/A" maps to
                        // undated alerts followed by undated others.
                        ArrayList<Event> listofAlerts = new ArrayList<>();
                        for (int i = 0; i < eventArry.size(); i++) {
                            // The first pass takes only alerts, so they come first within every
                            // date's list. Example: [regular on date A, alert on date A, undated
                            // alert] gives {A: [alert, regular], "N/A": [alert]}.
                            if ("alert".equalsIgnoreCase(eventArry.get(i).category)) {

                                Event eventDetails = eventArry.get(i);

                                if (!TextUtils.isEmpty(eventDetails.date)) {
                                    // Appends to this date's list, creating the list the first
                                    // time the date is seen.
                                    ArrayList<Event> eventDeinfos = responseMap.get(eventDetails.date);
                                    if (null == eventDeinfos)
                                        eventDeinfos = new ArrayList<>();
                                    eventDeinfos.add(eventDetails);
                                    eventDeinfos.trimToSize();
                                    responseMap.put(eventDetails.date, eventDeinfos);
                                } else {
                                    listofAlerts.add(eventDetails);
                                    listofAlerts.trimToSize();
                                    responseMap.put("N/A", listofAlerts);
                                }

                                if (null != eventDetails.resources && !eventDetails.resources.isEmpty()) {
                                    for (int j = 0; j < eventDetails.resources.size(); j++) {
                                        Resource resource = eventDetails.resources.get(j);
                                        // Takes only the first icon resource. The loop breaks
                                        // right after the removal, so no index is read past the
                                        // shifted list.
                                        if (resource.cateogry.equalsIgnoreCase("icon")) {
                                            eventDetails.iconPath = resource.file;
                                            eventDetails.resources.remove(resource);
                                            break;
                                        }
                                    }
                                }


                            }
                        }

                        // The second pass handles the non-alert events in the same way, appending
                        // after any alerts of the same date.
                        for (int i = 0; i < eventArry.size(); i++) {
                            if (!"alert".equalsIgnoreCase(eventArry.get(i).category)) {
                                Event eventDetails = eventArry.get(i);

                                if (!TextUtils.isEmpty(eventDetails.date)) {
                                    ArrayList<Event> eventDeinfos = responseMap.get(eventDetails.date);
                                    if (null == eventDeinfos)
                                        eventDeinfos = new ArrayList<>();
                                    eventDeinfos.add(eventDetails);
                                    eventDeinfos.trimToSize();
                                    responseMap.put(eventDetails.date, eventDeinfos);
                                } else {
                                    listofAlerts.add(eventDetails);
                                    listofAlerts.trimToSize();
                                    responseMap.put("N/A", listofAlerts);
                                }

                                if (null != eventDetails.resources && !eventDetails.resources.isEmpty()) {
                                    for (int j = 0; j < eventDetails.resources.size(); j++) {
                                        Resource resource = eventDetails.resources.get(j);
                                        if (resource.cateogry.equalsIgnoreCase("icon")) {
                                            eventDetails.iconPath = resource.file;
                                            eventDetails.resources.remove(resource);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        List<String> keys = new ArrayList<>(responseMap.keySet());
                        Collections.sort(keys, (date1, date2) -> {
                            if (date1.equalsIgnoreCase("n/a") || date2.equalsIgnoreCase("n/a")) {
                                return 0;
                            }
                            return CommonUtils.getDateFormat(date1, "yyyy-MM-dd", "yyyy-MM-dd").compareTo(CommonUtils.getDateFormat(date2, "yyyy-MM-dd", "yyyy-MM-dd"));
                        });
                        Log.e("listsize1", String.valueOf(responseMap.size()));
                        // Only responseMap's size is used there, to show or hide the events
                        // heading.
                        setExpandAdapterForEventAndReservation();

                    }

                    @Override
                    public void onFailure(Call<EventsResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        if (!refreshLayout.isRefreshing()) showLoader(false);
                        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                    }
                });

    }

    /**
     * Hides the empty-state hint once events or places exist. Nothing here shows it again, so a
     * later empty load leaves it hidden.
     */
    private void setTextDataVisible() {

        if (!eventArry.isEmpty() || !listPA.isEmpty()) {
            txtUserHint.setVisibility(View.GONE);
        }

    }

    // Get Mine events
    public void getMineEvents(String guest_experiance_id) {
        // Same grouping as getMineEvents() but for the given id's events. It hides the hint based
        // on events alone and sets fewer grid options.
        showLoader(true);
        if (eventArry.size() > 0) {
            eventArry.clear();
            responseMap.clear();
        }
        MainActivity parentActivity = (MainActivity) getActivity();
        if (!refreshLayout.isRefreshing()) showLoader(true);
        ApiClient.getClient().create(ApiInterface.class).getMyRanchLife(guest_experiance_id).
                enqueue(new ApiCallback<EventsResponse>((MainActivity) getActivity()) {
                    @Override
                    public void onSuccess(EventsResponse eventsResponse) {
                        if (!refreshLayout.isRefreshing()) showLoader(false);
                        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                        eventArry = eventsResponse.events;

                        EventsGridAdapter eventsGridAdapter = new EventsGridAdapter(getContext(), eventArry, MyRanchLifeFragment.this, false);
                        eventsRecyclerView.setAdapter(eventsGridAdapter);
                        eventsRecyclerView.setHasFixedSize(true);
                        eventsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                        eventsRecyclerView.setItemAnimator(new DefaultItemAnimator());

                        if (!eventArry.isEmpty()) {
                            txtUserHint.setVisibility(View.GONE);
                        }
                        ArrayList<Event> listofAlerts = new ArrayList<>();
                        for (int i = 0; i < eventArry.size(); i++) {


                            if ("alert".equalsIgnoreCase(eventArry.get(i).category)) {

                                Event eventDetails = eventArry.get(i);

                                if (!TextUtils.isEmpty(eventDetails.date)) {
                                    ArrayList<Event> eventDeinfos = responseMap.get(eventDetails.date);
                                    if (null == eventDeinfos)
                                        eventDeinfos = new ArrayList<>();
                                    eventDeinfos.add(eventDetails);
                                    eventDeinfos.trimToSize();
                                    responseMap.put(eventDetails.date, eventDeinfos);
                                } else {
                                    listofAlerts.add(eventDetails);
                                    listofAlerts.trimToSize();
                                    responseMap.put("N/A", listofAlerts);
                                }

                                if (null != eventDetails.resources && !eventDetails.resources.isEmpty()) {
                                    for (int j = 0; j < eventDetails.resources.size(); j++) {
                                        Resource resource = eventDetails.resources.get(j);
                                        if (resource.cateogry.equalsIgnoreCase("icon")) {
                                            eventDetails.iconPath = resource.file;
                                            eventDetails.resources.remove(resource);
                                            break;
                                        }
                                    }
                                }


                            }
                        }

                        for (int i = 0; i < eventArry.size(); i++) {
                            if (!"alert".equalsIgnoreCase(eventArry.get(i).category)) {
                                Event eventDetails = eventArry.get(i);

                                if (!TextUtils.isEmpty(eventDetails.date)) {
                                    ArrayList<Event> eventDeinfos = responseMap.get(eventDetails.date);
                                    if (null == eventDeinfos)
                                        eventDeinfos = new ArrayList<>();
                                    eventDeinfos.add(eventDetails);
                                    eventDeinfos.trimToSize();
                                    responseMap.put(eventDetails.date, eventDeinfos);
                                } else {
                                    listofAlerts.add(eventDetails);
                                    listofAlerts.trimToSize();
                                    responseMap.put("N/A", listofAlerts);
                                }

                                if (null != eventDetails.resources && !eventDetails.resources.isEmpty()) {
                                    for (int j = 0; j < eventDetails.resources.size(); j++) {
                                        Resource resource = eventDetails.resources.get(j);
                                        if (resource.cateogry.equalsIgnoreCase("icon")) {
                                            eventDetails.iconPath = resource.file;
                                            eventDetails.resources.remove(resource);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        List<String> keys = new ArrayList<>(responseMap.keySet());
                        Collections.sort(keys, (date1, date2) -> {
                            if (date1.equalsIgnoreCase("n/a") || date2.equalsIgnoreCase("n/a")) {
                                return 0;
                            }
                            return CommonUtils.getDateFormat(date1, "yyyy-MM-dd", "yyyy-MM-dd").compareTo(CommonUtils.getDateFormat(date2, "yyyy-MM-dd", "yyyy-MM-dd"));
                        });

                        setExpandAdapterForEventAndReservation();

                    }

                    @Override
                    public void onFailure(Call<EventsResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        if (!refreshLayout.isRefreshing()) showLoader(false);
                        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                    }
                });

    }

    /**
     * Shows the events heading when at least one date group exists, and hides it otherwise.
     */
    private void setExpandAdapterForEventAndReservation() {

        if (responseMap.size() == 0) {
            txtEvent.setVisibility(View.GONE);
        } else {
            txtEvent.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Routes a tapped event by category first, then by type, with exact, case-sensitive matches.
     * Anything unmatched is ignored. Each push is posted so it runs after the current click
     * handling, and the logo title is hidden first.
     */
    @Override
    public void onBtnEditClicked(final Event eventDetail) {

        if (!TextUtils.isEmpty(eventDetail.category) && (eventDetail.category.equals("regular")
                || eventDetail.category.equals("offer") || eventDetail.category.equals("family"))) {
            hideLgoTitle();
            Fragment fragment = EventDetailFragment.newInstance(eventDetail.id);
            // Setting the target fragment lets the detail screen report back here with request
            // code 1.
            fragment.setTargetFragment(this, 1);
            post(() -> pushFragment(fragment));
        } else if (!TextUtils.isEmpty(eventDetail.category) && eventDetail.category.equals("alert") && eventDetail.places != null && eventDetail.places.id != null) {
            hideLgoTitle();
            final Fragment fragment = PADetailsFragment.newInstance(eventDetail.places.id, getString(R.string.parks_amp_amenities));
            fragment.setTargetFragment(this, 1);
            post(new Runnable() {
                @Override
                public void run() {
                    pushFragment(fragment);
                }
            });
        } else if (!TextUtils.isEmpty(eventDetail.category) && eventDetail.category.equals("multiday")) {
            // Multiday events and every recurring category open the recurring detail with the
            // category and event id.
            hideLgoTitle();
            final Fragment fragment = RecurringDetailFragment.newInstance(eventDetail.category, "", eventDetail.id);
            post(() -> pushFragment(fragment));
        } else if (!TextUtils.isEmpty(eventDetail.category) && (eventDetail.category.equals("recurring.fitness") || eventDetail.category.equals("recurring.dining"))) {
            hideLgoTitle();
            String title = "";
            if (eventDetail.category.equalsIgnoreCase("recurring.dining")) {
                title = this.getString(R.string.reoccurring_dining);
            } else {
                title = this.getString(R.string.reoccurring_fitness);
            }
            final Fragment fragment = RecurringDetailFragment.newInstance(eventDetail.category, "", eventDetail.id);
            post(() -> pushFragment(fragment));
        } else if (!TextUtils.isEmpty(eventDetail.category) && (eventDetail.category.equals("recurring.regular") || eventDetail.category.equals("recurring.subscription"))) {
            hideLgoTitle();

            final Fragment fragment = RecurringDetailFragment.newInstance(eventDetail.category, "", eventDetail.id);
            post(() -> pushFragment(fragment));
        } else if (!TextUtils.isEmpty(eventDetail.type) && eventDetail.type.equals("approved-reservation-event") && eventDetail.places != null) {
            hideLgoTitle();
            // Approved reservations open the detail of their place id (one without its place does
            // nothing), while "place:details" and "retail:details" below use the event's own id.
            final Fragment fragment = PADetailsFragment.newInstance(eventDetail.places.id,
                    getString(R.string.parks_amp_amenities));
            fragment.setTargetFragment(this, 1);
            post(new Runnable() {
                @Override
                public void run() {
                    pushFragment(fragment);
                }
            });
        } else if (!TextUtils.isEmpty(eventDetail.type) && (eventDetail.type.equals("place:details") || eventDetail.type.equals("retail:details"))) {
            hideLgoTitle();
            final Fragment fragment = PADetailsFragment.newInstance(eventDetail.id,
                    getString(R.string.parks_amp_amenities));
            fragment.setTargetFragment(this, 1);
            post(() -> pushFragment(fragment));
        }

    }

    /**
     * A "place-checkin" action, matched case-insensitively, runs the same guest and permission
     * check-in flow as the check-in tile. Any other action goes to a new SmartButtonEventHandler.
     */
    @Override
    public void onSmartButtonClick(SmartButtonModel.SmartButton smartButton) {

        if (smartButton.getAction() != null
                && smartButton.getAction().equalsIgnoreCase("place-checkin")) {
            if (Constants.user == User.GUEST) {
                CommonUtils.showToastDialog(getContext().getString(R.string.check_in_login_required_msg), getContext());
            } else {
                // Coarse location is enough; with it the chain starts at once, and without it the
                // permissions library asks first.
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    FamilyMembersAdapter.lsSelectedFmailyMembersId.clear();
                    callGetNearbyPlaces();
                } else {
                    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                    Permissions.Options options = new Permissions.Options().setRationaleDialogTitle("Info").setSettingsDialogTitle("Warning");
                    Permissions.check(getActivity(), permissions, "Please provide location permission.", options, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            FamilyMembersAdapter.lsSelectedFmailyMembersId.clear();
                            callGetNearbyPlaces();
                        }

                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            NoLocationDialogFragment newFragment = NoLocationDialogFragment.newInstance();
                            newFragment.show(getParentFragmentManager(), "NoLocationDialogFrag");
                        }
                    });
                }
            }
        } else {
            // Kept so the save-password prompt's result, which onRoute starts, opens its file.
            mSmartButtonEventHandler = new SmartButtonEventHandler(MyRanchLifeFragment.class.getSimpleName(),
                    getActivity(), smartButton, myRanchLifeFragment);
            // Passes this fragment to handleEvents; the beacon dialog path passes null instead.
            mSmartButtonEventHandler.handleEvents(MyRanchLifeFragment.this);
        }
    }

    /**
     * Hides the activity's logo title before a detail screen is pushed.
     */
    private void hideLgoTitle() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showLogoTitle(false);
    }

    /**
     * Feed smart buttons. getSmartButton replaces the list, and checkInButton and onResume's empty
     * check read it.
     */
    private List<SmartButtonModel.SmartButton> smartButtonModels = new ArrayList<>();
    private List<Beacon> beaconsModels = new ArrayList<>();

    /**
     * Filled by retrieveUserRequestDetail. Its size decides whether the request list opens and
     * whether the pulse runs.
     */
    ArrayList<UserRequestModel.UserRequest> userRequestList = new ArrayList<>();
    /**
     * Becomes true once any successful user request response has arrived.
     */
    Boolean isUserRequest = false;

    /**
     * Builds a full-screen beacon dialog with a map that cannot be scrolled, a vertical smart
     * button list and an image pager, then fetches the beacon. The dialog is shown only when that
     * fetch succeeds.
     */
    private void openBeaconsDialog(String beaconsId) {

        final Dialog beaconDialog = new Dialog(parentActivity);
        beaconDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        beaconDialog.setContentView(R.layout.dialog_feed_details);
        WindowManager.LayoutParams lp = beaconDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        beaconDialog.getWindow().setAttributes(lp);
        beaconDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#a0ffffff")));
        beaconDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        timetv = beaconDialog.findViewById(R.id.view_feed_dialog_item_tv_times);
        weektv = beaconDialog.findViewById(R.id.view_feed_dialog_item_tv_week);
        desctv = beaconDialog.findViewById(R.id.view_feed_dialog_item_tv_desc);
        titletv = beaconDialog.findViewById(R.id.view_feed_dialog_item_tv_title);
        canceliv = beaconDialog.findViewById(R.id.view_feed_dialog_item_iv_cancel);
        smartbtnrv = beaconDialog.findViewById(R.id.view_feed_dialog_item_rv_smartbtn);
        mapview = beaconDialog.findViewById(R.id.mapView);
        // A MapView inside a dialog needs its lifecycle calls made by hand; onCreate and onResume
        // start it here.
        mapview.onCreate(beaconDialog.onSaveInstanceState());
        mapview.onResume();
        // The map can become ready before or after the beacon data arrives. If opa is already set
        // the marker is placed here; otherwise getBeaconsDetails places it once googleMap exists.
        mapview.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull GoogleMap mGoogleMap) {
                googleMap = mGoogleMap;
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                if (opa == null)
                    return;

                LatLng coOrdinates = new LatLng(opa.latitude, opa.longitude);
                MarkerOptions marker = new MarkerOptions().position(
                        coOrdinates).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                googleMap.clear();
                googleMap.addMarker(marker);
                // Centres on the place at zoom level 15.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        coOrdinates, 15));
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        smartbtnrv.setLayoutManager(layoutManager);
        smartbtnrv.setItemAnimator(new DefaultItemAnimator());
        smartbtnrv.setNestedScrollingEnabled(false);
        vpEventheader = beaconDialog.findViewById(R.id.view_feed_dialog_item_vp_event);
        getBeaconsDetails(beaconDialog, beaconsId);
        // setBeconDetails later fills this adapter with the place's images and starts their
        // rotation.
        adapter = new SlideImageViewAdapter(getContext());
        vpEventheader.setAdapter(adapter);
        canceliv.setOnClickListener(view -> beaconDialog.dismiss());
    }

    /**
     * Shows the dialog, parses the beacon's place into opa with its open periods, and parses the
     * beacon's smart buttons into the dialog adapter. It then fills the texts and places the map
     * marker.
     */
    private void getBeaconsDetails(Dialog beaconDialog, String beaconsId) {
        MainActivity parentActivity = (MainActivity) getActivity();
        showLoader(true);
        ApiInterface APIservice = ApiClient.getClient().create(ApiInterface.class);
        APIservice.getBecons(beaconsId).enqueue(new ApiCallback<JsonObject>(parentActivity) {
            @Override
            public void onSuccess(JsonObject beaconReponse) {
                beaconDialog.show();
                showLoader(false);
                JsonObject jObjSearch = beaconReponse.getAsJsonObject("beacon");

                JsonObject jPlace = jObjSearch.getAsJsonObject("place");

                Gson gson = new Gson();
                opa = gson.fromJson(jPlace, OPA.class);

                HashMap<String, OPA.OpenCloseTime> openPeriod
                        = CommonUtils.getOpenCloseMap(jPlace.getAsJsonObject("open_periods"));
                opa.closeTimeHashMap = openPeriod;

                // This local list shadows the feed's field, so a beacon's buttons never replace
                // the feed's buttons.
                List<SmartButtonModel.SmartButton> smartButtonModels = new ArrayList<>();

                // Smart buttons are read from the same beacon object that holds the place.
                SmartButtonModel smartButtonRes = new Gson().fromJson(jObjSearch.toString(), SmartButtonModel.class);
                if (smartButtonRes.getSmartButtons() != null) {
                    smartButtonModels = smartButtonRes.getSmartButtons();
                }
                if (null != smartButtonModels && !smartButtonModels.isEmpty()) {
                    smartbtnrv.setVisibility(View.VISIBLE);
                } else {
                    smartbtnrv.setVisibility(View.GONE);
                }
                smartbuttondialogAdapter = new SmartbuttonDialogAdapter(MyRanchLifeFragment.this, beaconDialog);
                smartbuttondialogAdapter.fillList(smartButtonModels);
                smartbtnrv.setAdapter(smartbuttondialogAdapter);

                Log.i(TAG, "onSuccess: ");
                setBeconDetails();
                // Handles the case where the map was ready before the data: the marker is placed
                // now.
                if (googleMap != null) {
                    googleMap.clear();
                    LatLng coOrdinates = new LatLng(opa.latitude, opa.longitude);
                    MarkerOptions marker = new MarkerOptions().position(
                            coOrdinates).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    googleMap.addMarker(marker);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            coOrdinates, 15));
                }
            }

            // Hides the loader for every HTTP response, in addition to what the base class does
            // with it.
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                super.onResponse(call, response);
                showLoader(false);
            }
        });
    }

    /**
     * Fills the dialog from opa: name, subtext, images without the first icon, today's hours and
     * the weekday hours. It then starts a 3-second image rotation. It does nothing while opa is
     * null.
     */
    private void setBeconDetails() {

        if (opa == null)
            return;
        titletv.setText(opa.name);
        desctv.setText(opa.subText);
        imageUrls = new ArrayList<>();
        if (null != opa.resources && !opa.resources.isEmpty()) {
            // Uses the place's own list, so the icon removal below also removes it from
            // opa.resources.
            imageUrls = opa.resources;
        }
        for (int i = 0; i < imageUrls.size(); i++) {
            Resource resource = imageUrls.get(i);
            if (resource.cateogry.equalsIgnoreCase("icon")) {
                imageUrls.remove(resource);
                break;
            }
        }
        if (imageUrls.size() > 0) {
            adapter.setItems(imageUrls);
        }

        // Today's hours come from OPA.getOpenCloseTime and are converted to 12-hour text. A null
        // result leaves the hours text unchanged.
        OPA.OpenCloseTime openCloseTime = OPA.getOpenCloseTime(opa);
        if (null != openCloseTime) {

            String openTime = OPA.convert12HoursFormat(openCloseTime.open);
            String closeTime = OPA.convert12HoursFormat(openCloseTime.close);
            timetv.setText(String.format("%s - %s", openTime, closeTime));
        }
        StringBuilder openAvaileble = new StringBuilder();
        // When per-day periods exist, the single open–close line is hidden and the weekdays string
        // is shown instead.
        if (!opa.closeTimeHashMap.isEmpty()) {
            timetv.setVisibility(View.GONE);
            openAvaileble.append(OPA.getWeekDaysString(opa));
        }

        if (!openAvaileble.toString().isEmpty()) {
            weektv.setText(openAvaileble.toString());
        } else {
            weektv.setVisibility(View.GONE);
        }
        // Each call schedules a new Timer, which runs RemindTask.
        pageSwitcher(3);
    }

    /**
     * Runs RemindTask immediately and then every seconds × 1000 ms. With 3, the pager steps every
     * 3000 ms.
     */
    public void pageSwitcher(int seconds) {
        timer = new Timer();
        timer.scheduleAtFixedRate(new MyRanchLifeFragment.RemindTask(), 0, seconds * 1000);
    }

    /**
     * Beacon dialog buttons use a new handler that is not kept in mSmartButtonEventHandler, and
     * they pass null to handleEvents.
     */
    @Override
    public void SmartButtonDialogClick(SmartButtonModel.SmartButton smartButton) {
        new SmartButtonEventHandler(MyRanchLifeFragment.class.getSimpleName(),
                getActivity(), smartButton, myRanchLifeFragment).handleEvents(null);
    }

    /**
     * An announcement whose target has the form type:id opens that club, place or event; unknown
     * types do nothing. One without a target opens the request list. Example: "place:12" gives
     * type "place" and id "12", and gotoPark parses 12.
     */
    @Override
    public void onButtonClick(AnnouncementModel announcement) {

        if ((null != announcement.getTargetArn() && !TextUtils.isEmpty(announcement.getTargetArn()))) {
            String globalID = announcement.getTargetArn();
            String array[] = globalID.split(":");
            // The target needs at least one colon. Text after a second colon is dropped.
            String globalIDNumber = array[1];
            String globalType = globalID.split(":")[0];
            switch (globalType) {
                case "club":
                    gotoClub(globalIDNumber);
                    break;
                case "place":
                    gotoPark(globalIDNumber);
                    break;
                case "event":
                    gotoEvent(globalIDNumber);
                    break;

            }

        } else {

            pushFragment(UserRequestListFragment.newInstance());


        }

    }
    /**
     * Club ids open the place details screen under the clubs title with the toolbar hidden. The id
     * must be numeric, because parseInt throws NumberFormatException otherwise.
     */
    private void gotoClub(String globalIDNumber) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showLogoTitle(true);
        mainActivity.showHideToolBar(false);
        mainActivity.replaceFragment(
                PADetailsFragment.newInstance(Integer.parseInt(globalIDNumber), getResources().getString(R.string.clubs)), true);
    }

    /**
     * Places open the same details screen, but with the toolbar shown.
     */
    private void gotoPark(String globalIDNumber) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showLogoTitle(true);
        mainActivity.showHideToolBar(true);
        mainActivity.replaceFragment(
                PADetailsFragment.newInstance(Integer.parseInt(globalIDNumber), getResources().getString(R.string.parks_amp_amenities)), true);
    }

    /**
     * Event ids open the event details with the toolbar hidden.
     */
    private void gotoEvent(String globalIDNumber) {
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(true);
        activity.showHideToolBar(false);
        activity.replaceFragment(
                EventDetailFragment.newInstance(Integer.parseInt(globalIDNumber)), true);
    }


    /**
     * isFrom selects the mode. "request_click" opens the list or shows a message or a retry toast.
     * Any other value, such as "call" from onViewCreated, only refreshes userRequestList quietly.
     */
    private void retrieveUserRequestDetail(String isFrom) {
        MainActivity activity = (MainActivity) getActivity();
        ApiInterface ai = ApiClient.getClient().create(ApiInterface.class);
        showLoader(true);

        ai.getUserRequests().enqueue(new ApiCallback<UserRequestModel>(activity) {
            @Override
            public void onSuccess(UserRequestModel userRequestModel) {

                showLoader(false);

                if (null != userRequestModel) {
                    // Cleared and then refilled so the cache matches the latest response exactly.
                    userRequestList.clear();
                    userRequestList.addAll(userRequestModel.getUserRequest());
                    if (isFrom.equals("request_click")) {
                        callUserRequestFragment();
                    }

                } else {

                    if (isFrom.equals("request_click")) {
                        CommonUtils.showToastDialog(getResources().getString(R.string.you_do_not_have_open_requests_at_this_time), getContext());
                    }

                }
                // Set after every successful callback, including one whose body is null.
                isUserRequest = true;
            }

            @Override
            public void onFailure(Call<UserRequestModel> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
                if (isFrom.equals("request_click")) {
                    Toast.makeText(getActivity(), getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Opens the request list only when it has entries; otherwise it shows the no-open-requests
     * message.
     */
    private void callUserRequestFragment() {

        if (userRequestList.size() > 0) {
            UserRequestListFragment userRequestListFragment = UserRequestListFragment.newInstance();
            pushFragment(userRequestListFragment);
        } else {

            CommonUtils.showToastDialog(getResources().getString(R.string.you_do_not_have_open_requests_at_this_time), getContext());

        }

    }

    /**
     * Pulses the ripple only while user requests are waiting.
     */
    private void startPulseAnimation() {
        if (userRequestList.size() > 0) {
            rippleBackground.startRippleAnimation();
        }
    }

    /**
     * First step of the check-in chain, using the application's shared GPS tracker. A position of
     * exactly 0,0 counts as no fix and shows the no-location dialog. Otherwise places near the fix
     * are fetched.
     */
    final void callGetNearbyPlaces() {

        if (RanchLifeApplication.gps.getLatitude() == 0.0 && RanchLifeApplication.gps.getLongitude() == 0.0) {
            NoLocationDialogFragment newFragment = NoLocationDialogFragment.newInstance();
            newFragment.show(getParentFragmentManager(), "NoLocationDialogFrag");
        } else {
            MainActivity parentActivity = (MainActivity) getActivity();
            showLoader(true);

            JsonObject dataRequest = new JsonObject();
            dataRequest.addProperty("lat", String.valueOf(RanchLifeApplication.gps.getLatitude()));
            dataRequest.addProperty("lng", String.valueOf(RanchLifeApplication.gps.getLongitude()));

            // Latitude and longitude go to the server as decimal strings.
            ApiClient.getClient().create(ApiInterface.class).getNearbyPlacesCheckIn(String.valueOf(RanchLifeApplication.gps.getLatitude()),
                    String.valueOf(RanchLifeApplication.gps.getLongitude())).enqueue(new ApiCallback<CheckinNearyByPlacesModel>((MainActivity) getContext()) {
                @Override
                public void onSuccess(CheckinNearyByPlacesModel placesModel) {
                    showLoader(false);
                    // A response with success false does nothing. An empty place list shows the
                    // no-places message, and one or more places lead to the linked users request.
                    if (placesModel.getSuccess()) {
                        if (placesModel.getPlaces().size() > 0) {
                            callLinkedUsers(placesModel.getPlaces());
                        } else {
                            CommonUtils.showToastDialog(getContext().getString(R.string.no_places_check_in_msg), getContext());
                        }
                    }
                }

                @Override
                public void onFailure(Call<CheckinNearyByPlacesModel> call, Throwable t) {
                    showLoader(false);
                    super.onFailure(call, t);
                }
            });
        }
    }

    /**
     * Second step: fetches the linked family members and passes them, together with the places, to
     * the roles request. A response with success false ends the chain without a message.
     */
    private void callLinkedUsers(ArrayList<CheckinNearyByPlacesModel.placesList> placesModel) {
        MainActivity parentActivity = (MainActivity) getActivity();
        showLoader(true);
        ApiInterface APIservice = ApiClient.getClient().create(ApiInterface.class);
        APIservice.getLinkedUsers().enqueue(new ApiCallback<LinkedFamilyMembersModel>((MainActivity) getContext()) {
            @Override
            public void onSuccess(LinkedFamilyMembersModel familyMembersModel) {
                showLoader(false);
                if (familyMembersModel.getSuccess()) {
                    callGetConditionalRoles(placesModel, familyMembersModel.getUsersList());
                }


            }

            @Override
            public void onFailure(Call<LinkedFamilyMembersModel> call, Throwable t) {
                showLoader(false);
                super.onFailure(call, t);
            }
        });
    }

    /**
     * Last step: once the roles arrive, opens the check-in screen in the full container with the
     * places, family and roles. Back returns here.
     */
    private void callGetConditionalRoles(ArrayList<CheckinNearyByPlacesModel.placesList> placesModel,
                                         ArrayList<LinkedFamilyMembersModel.UsersList> usersList) {
        MainActivity parentActivity = (MainActivity) getActivity();
        showLoader(true);
        ApiInterface APIservice = ApiClient.getClient().create(ApiInterface.class);
        APIservice.getConditionalRoles().enqueue(new ApiCallback<ConditionalRolesResModel>((MainActivity) getContext()) {
            @Override
            public void onSuccess(ConditionalRolesResModel conditionalRolesResModel) {
                showLoader(false);
                if (conditionalRolesResModel.getSuccess()) {
                    CheckInFragment checkInFragment = CheckInFragment.newInstance("HOME_CHECKIN", placesModel,
                            usersList, conditionalRolesResModel.getRolesList());
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                    fragmentTransaction.replace(((MainActivity) getActivity()).getFullContainerId(), checkInFragment, checkInFragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(getClass().getSimpleName());
                    fragmentTransaction.commit();
                }

            }

            @Override
            public void onFailure(Call<ConditionalRolesResModel> call, Throwable t) {
                showLoader(false);
                super.onFailure(call, t);
            }

        });
    }

    /**
     * Only the GPS provider is checked, so network-only location counts as disabled.
     */
    public boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = false;
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            statusOfGPS = true;

        }
        return statusOfGPS;


    }


    /**
     * Shows the enable-location prompt only when GPS is off, so a call while it is on does
     * nothing.
     */
    public void startGps() {
        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }

    }

    /**
     * A non-cancellable prompt: Ok opens the system location settings, and Cancel closes it.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Please enable location services for personalized features!")
                .setCancelable(false)
                .setPositiveButton("Ok", (dialog, id) -> requireActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
        final AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Request code for the save-password intent that onRoute starts; onActivityResult matches it.
     */
    private static final int REQUEST_CODE_GIS_SAVE_PASSWORD = 22;

    /**
     * A confirmed password save opens the file whose URL onRoute stored, through the handler kept
     * by onSmartButtonClick; a cancel only logs. Any RC_CREDENTIALS_SAVE result clears
     * mIsResolving, so another resolution can start.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_GIS_SAVE_PASSWORD) {
            if (resultCode == Activity.RESULT_OK) {
                BLEUtils.showLog("Credential Save Success");
                mSmartButtonEventHandler.ShowFile(mCurrentUrl, true);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                BLEUtils.showLog("Credential Save Failed");
            }
        }
        if (requestCode == RC_CREDENTIALS_SAVE) {
            mIsResolving = false;
            if (resultCode == Activity.RESULT_OK) {
                Log.e(TAG, "Credential Save: OK");
                BLEUtils.showLog("Credential Save Success");
            } else {
                Log.e(TAG, "Credential Save: NOT OK");
                BLEUtils.showLog("Credential Save Failed");
            }
        }
    }

    /**
     * Saves the flag and the credential under the keys that onViewCreated restores.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean(KEY_IS_RESOLVING, mIsResolving);
        out.putParcelable(KEY_CREDENTIAL, mCredential);
    }

    /**
     * Stays null until the first non-check-in smart button is tapped.
     */
    private SmartButtonEventHandler mSmartButtonEventHandler;
    private Credential mCredential;
    private CredentialsClient mCredentialsClient;
    private GoogleSignInClient mSignInClient;
    /**
     * True while a Play services resolution is on screen. resolveResult sets it and
     * onActivityResult clears it.
     */
    private boolean mIsResolving = false;
    /**
     * URL from the last onRoute that had credentials; it is opened after a successful save.
     */
    private String mCurrentUrl = "";
    private DatabaseHelper mDbHelper;

    /**
     * Needs both username and password to be non-empty. It then stores the URL, saves the
     * credentials to the local database, turns off autofill for this window, and asks the
     * credential saving client for its save prompt. Empty input only shows a toast.
     */
    @Override
    public void onRoute(String url, String username, String password) {

        if (username.length() > 0 && password.length() > 0) {
            mCurrentUrl = url;
            mDbHelper.saveNewCredentials(new CredentialsModel(url, username, password));
            BLEUtils.showLog("MyRAnchLife : onRoute-->" + url + " - " + username);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Disable Autofill.
                disableAutofill();
            }

            // The prompt's pending intent is started from the fragment, so its result comes back
            // to this fragment's onActivityResult under REQUEST_CODE_GIS_SAVE_PASSWORD.
            SignInPassword signInPassword = new SignInPassword(username, password);
            SavePasswordRequest saveRequest = SavePasswordRequest.builder().setSignInPassword(signInPassword).build();
            Identity.getCredentialSavingClient(requireActivity())
                    .savePassword(saveRequest)
                    .addOnSuccessListener(result -> {
                        try {
                            startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                                    REQUEST_CODE_GIS_SAVE_PASSWORD,
                                    null,
                                    0,
                                    0,
                                    0,
                                    null);
                        } catch (IntentSender.SendIntentException e) {
                            BLEUtils.showLog(e.getMessage());
                            e.printStackTrace();
                        }
                    })
                    .addOnFailureListener(e -> BLEUtils.showLog(e.getMessage()))
                    .addOnCanceledListener(() -> BLEUtils.showLog("Cancelled"));


        } else {
            Toast.makeText(requireActivity(), "Please enter valid credentials", Toast.LENGTH_SHORT).show();
        }

    }

    public interface openShowFileFunction {
        void openShowFile(String upload_url, boolean fromRoute);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Creates a credentials client with the save dialog forced on, and a sign-in client that asks
     * for the email. An account name, when given, is preset so a silent sign-in targets that
     * account.
     */
    private void buildClients(String accountName) {
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail();
        if (accountName != null) {
            gsoBuilder.setAccountName(accountName);
        }


        CredentialsOptions options = new CredentialsOptions.Builder()
                .forceEnableSaveDialog()
                .build();

        mCredentialsClient = Credentials.getClient(requireActivity(), options);

        // Build a GoogleSignInClient with the Credentials Async API.
        mSignInClient = GoogleSignIn.getClient(requireActivity(), gsoBuilder.build());
    }

    /**
     * Asks for a saved password credential, and for Google accounts as well unless onlyPasswords
     * is set. A found credential goes to handleCredential.
     */
    private void requestCredentials(final boolean shouldResolve, boolean onlyPasswords) {
        CredentialRequest.Builder builder = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true);

        // Request Google's lightweight profile data
        if (!onlyPasswords) {
            // Adding the Google account type lets Google accounts be returned alongside passwords.
            builder.setAccountTypes(IdentityProviders.GOOGLE);
        }

        mCredentialsClient.request(builder.build()).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // SUCCESS: A credential was found.
                CredentialRequestResponse response = task.getResult();
                handleCredential(response.getCredential());
            } else {
                Exception e = task.getException();
                // A resolvable error opens the picker with RC_CREDENTIALS_READ only when
                // shouldResolve is true; otherwise it is just logged.
                if (e instanceof ResolvableApiException && shouldResolve) {
                    ResolvableApiException rae = (ResolvableApiException) e;
                    resolveResult(rae, RC_CREDENTIALS_READ);
                } else {
                    Log.e(TAG, "request: not handling exception", e);
                }
            }
        });
    }

    /**
     * Handle a successfully retrieved credential.
     *
     * @param credential the retrieved credential to handle
     */
    private void handleCredential(Credential credential) {
        // Only Google-type credentials lead further: the clients are rebuilt for that email, then
        // a silent sign-in runs.
        mCredential = credential;
        Log.e(TAG, "handleCredential:" + credential.getAccountType() + ":" + credential.getId());

        // Google credential, handle silent GoogleSignIn.
        if (IdentityProviders.GOOGLE.equals(credential.getAccountType())) {
            String email = credential.getId();
            buildClients(email);

            googleSilentSignIn();
        }
    }

    /**
     * Silently sign in to GoogleApi with an account name.
     */
    private void googleSilentSignIn() {
        // The task may already be complete. If it succeeded it is handled now; otherwise a
        // listener handles it on completion, including a failed one.
        Task<GoogleSignInAccount> task = mSignInClient.silentSignIn();
        if (task.isComplete() && task.isSuccessful()) {
            handleGoogleSignIn(task);
        } else {
            task.addOnCompleteListener(this::handleGoogleSignIn);
        }
    }

    /**
     * Handle completed Google sign-in.
     *
     * @param task that finished signing in
     */
    private void handleGoogleSignIn(Task<GoogleSignInAccount> task) {
        // A null or failed task does nothing. On success a Google-type credential is built from
        // the account's email, display name and photo.
        Log.d(TAG, "handleGoogleSignIn:" + task);
        boolean isSuccessful = task != null && task.isSuccessful();
        if (isSuccessful) {
            GoogleSignInAccount acct = task.getResult();
            Credential credential = new Credential.Builder(acct.getEmail())
                    .setAccountType(IdentityProviders.GOOGLE)
                    .setName(acct.getDisplayName())
                    .setProfilePictureUri(acct.getPhotoUrl())
                    .build();
        }
    }

    /**
     * Save the current Credential (saved from request or selected) to
     * CredentialsClient.
     */
    private void saveCredentialClicked(final Credential credential) {
        // Saves the credential through the credentials client. Success shows a toast. A resolvable
        // failure starts a save resolution whose result arrives as RC_CREDENTIALS_SAVE, and other
        // failures are logged and toasted.
        if (credential == null) {
            Log.e(TAG, "Ignoring null credential.");
            return;
        }

        mCredentialsClient.save(credential).addOnCompleteListener(
                task -> {
                    String message;
                    if (task.isSuccessful()) {
                        message = "Credential saved.";
                        BLEUtils.showLog(message);
                        Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Exception ex = task.getException();
                    if (ex instanceof ResolvableApiException) {
                        ResolvableApiException resolvable = (ResolvableApiException) ex;

                        // Let Google Play services resolve this for us to show
                        // a dialog and save the credential.
                        resolveResult(resolvable, RC_CREDENTIALS_SAVE);
                    } else {
                        // Another unknown error.
                        message = "Credential Save Failed.";
                        Log.e(TAG, "Save failed.", ex);
                        BLEUtils.showLog(message);
                        Toast.makeText(requireActivity(), "Credential save Failed.", Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * mIsResolving is set only after the resolution has started. If sending fails the flag stays
     * false, so a later attempt can try again.
     */
    private void resolveResult(ResolvableApiException rae, int requestCode) {
        // Only one resolution may run at a time.
        if (mIsResolving) {
            Log.e(TAG, "Resolving: " + rae);
            Log.e(TAG, "resolveResult: already resolving.");
            return;
        }

        Log.e(TAG, "Resolving: " + rae);
        try {
            rae.startResolutionForResult(requireActivity(), requestCode);
            mIsResolving = true;
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "STATUS: Failed to send resolution.", e);
        }
    }

    /**
     * Excludes the whole activity window and all its children from autofill on API 26 and above.
     */
    private void disableAutofill() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * Needed for the View.OnClickListener interface; the buttons here use their own listeners
     * instead.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Runs on the Timer thread and switches to the UI thread to move the pager; it does nothing
     * once the fragment has no activity. With 3 images it shows 0, 1, 2; when page reaches 3 it
     * resets to 0 without animation, and the next tick shows 0 again.
     */
    private class RemindTask extends TimerTask {

        @Override
        public void run() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // imageUrls is set in setBeconDetails before pageSwitcher starts
                                // the timer.
                                if (page >= imageUrls.size()) {
                                    page = 0;
                                    vpEventheader.setCurrentItem(page, false);
                                } else {

                                    vpEventheader.setCurrentItem(page++);

                                }
                            }
                        }
                );

            }
        }

    }
}
