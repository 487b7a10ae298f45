/*
 * Shows a Google Map with markers for places from a chosen menu, the user's own memories and the
 * current location, and can open an AR view of nearby places and memories. onViewCreated wires the
 * buttons and adds a SupportMapFragment. Its onMapReady builds a GoogleApiClient that asks for one
 * location fix. It also loads the custom menus, and each "Place" menu that has a mappable item
 * gets a button in a horizontal strip. A strip tap calls getParkDetails without a callback, which
 * clears and redraws the map. The AR path runs startAR, then getNearByPlaces, getMemory,
 * getMineMemory and finally gotoAR. Static fields hold the smart button, context, info windows and
 * the last clicked place or memory.
 */
package com.quadazo.ccranch.fragment;

import android.Manifest;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appolica.interactiveinfowindow.InfoWindow;
import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.appolica.interactiveinfowindow.customview.TouchInterceptFrameLayout;
import com.arsy.maps_library.MapRipple;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.PASmartButtonAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.hereandhounds.activity.EyeViewActivity;
import com.quadazo.ccranch.hereandhounds.augmentedreality.AppuntaConstants;
import com.quadazo.ccranch.model.Memory;
import com.quadazo.ccranch.model.MemoryModel;
import com.quadazo.ccranch.model.Menus;
import com.quadazo.ccranch.model.NearByPlaces;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.service.GPSTracker;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;
import com.skyfishjy.library.RippleBackground;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * One instance receives the map-ready, location, client connection, strip button and marker click
 * callbacks, so each of them works on this fragment's fields.
 */
public class GoogleMapFragment extends BaseFragment implements OnMapReadyCallback, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PASmartButtonAdapter.onPlaceSmartButtonClick, GoogleMap.OnMarkerClickListener {
    /**
     * Request code passed with the coarse location request made in checkPermissions.
     */
    private static final int LOCATION_PERMISSION_ID = 1001;
    private ProgressDialog waitDialog;
    /**
     * Retry timer used by startAR while it waits for good location accuracy. Null means no wait is
     * running. Both the AR button and startAR test it for null so that only one timer exists at a
     * time.
     */
    CountDownTimer timer=null;
    /**
     * Static, so every instance shares the context from the most recent two-argument newInstance
     * call. The toast dialogs use it.
     */
    private static Context context;
    private static final String NEARBYPLACE = "nearbyplace";
    /**
     * Static smart button shared by all instances. Its type decides whether AR may start without a
     * place that has the "ar" feature. Its radius bounds the nearby-place query in
     * getNearByPlacesCurrentLocation, which needs it to be non-null.
     */
    private static SmartButtonModel.SmartButton smartButtonModel;
    private GPSTracker gps;
    /**
     * Backing list of the strip adapter. A menu is added only after its details contain an item
     * with the "map" feature and coordinates, and the list is kept in ascending id order.
     */
    private List<Menus> menusListWithMapData = new ArrayList<>();
    private PASmartButtonAdapter paSmartButtonAdapter;
    public static final int REQUEST_CHECK_SETTINGS = 2;

    private int count = 0;
    private static final String MEMORY_VIEW = "MEMORY_VIEW_MARKER";
    private static final String FORM_VIEW = "FORM_VIEW_MARKER";
    private static final String MEMORY = "memory";
    /**
     * Own memories loaded by the memory button. getParkDetails draws them again after clearing the
     * map while the memory toggle is on.
     */
    private List<Memory> memoryModelList = new ArrayList<>();
    /**
     * Maps a trimmed marker title to its place so onMarkerClick can find the object. Two places
     * with the same trimmed name share one key, and the later put wins.
     */
    private HashMap<String, OPA> opaHashMap;
    private HashMap<String, Memory> memoryHashMap;
    /**
     * Static manager for the interactive info windows. It is created in onViewCreated and attached
     * to the map each time a marker is added.
     */
    public static InfoWindowManager infoWindowManager;
    /**
     * Holds the window for the latest memory marker. onMarkerClick moves it to the clicked marker
     * before showing it, so one window serves every memory marker.
     */
    private static InfoWindow memoryWindow;
    /**
     * Window for the latest place marker, reused for every place marker in the same way as
     * memoryWindow.
     */
    public static InfoWindow formWindow;
    /**
     * The window last picked by a marker click. The back arrow and a map redraw toggle it to close
     * it.
     */
    public static InfoWindow currentInfoWindow;
    private BitmapDrawable bitmapDrawable;
    private List<Marker> markerList = new ArrayList<>();
    /**
     * Set by getParkDetails when it scans a menu's items. While true, the AR button starts AR
     * straight away without the smart button type check.
     */
    private boolean mEnableAr = false;
    TextView directionButton;
    /**
     * Static toggle state of the memory button. True means memory markers are off and the next tap
     * turns them on. It starts true and the back arrow resets it.
     */
    public static Boolean isMemoryButtonClicked = true;
    public static final int REQUEST_CODE_PA_DETAILS = 1;
    private MapRipple mapRipple;


    /**
     * Stores the smart button and context in static fields instead of fragment arguments, so they
     * apply to every instance.
     */
    public static GoogleMapFragment newInstance(SmartButtonModel.SmartButton smartButton, Context con) {
        GoogleMapFragment fragment = new GoogleMapFragment();
        smartButtonModel = smartButton;
        context = con;
        return fragment;
    }

    public static GoogleMapFragment newInstance() {
        return new GoogleMapFragment();
    }

    /**
     * The Google Map
     */
    private GoogleMap googleMap;

    /**
     * The SupportMapFragment which defines a UI fragment for displaying a map.
     */
    private SupportMapFragment mapFragment;
    TextView memoryButton;


    public static OPA newOpaObjectByTitle;
    public static Memory memoryObject;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_google_map, container, false);
    }

    TextView arButton;
    Location mLastLocation;
    Marker mCurrLocationMarker;
    LocationRequest mLocationRequest;
    RecyclerView placesRecyclerView;
     ImageView zoomIn, zoomOut;
     RippleBackground rippleLayout;
     Marker currentPlaceMarker;
    KProgressHUD kProgressHUD;

    GoogleApiClient mGoogleApiClient;

    /**
     * Sets up the info window manager, views and click handlers, then starts the menu load and the
     * AR button styling check. Any exception during setup is caught and printed, which leaves the
     * screen partly wired.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TouchInterceptFrameLayout frameLayout;
        try {

            frameLayout = view.findViewById(R.id.mapViewFragmentContainer);

            // The manager uses the parent fragment manager and the touch-intercepting frame, which
            // it needs in order to host its window fragments over the map.
            infoWindowManager = new InfoWindowManager(getParentFragmentManager());
            if (infoWindowManager != null) {
                try {
                    infoWindowManager.onParentViewCreated(frameLayout, savedInstanceState);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Shared location tracker from the application. The memory button, the AR pre-check
            // and startAugmentedReality all read their position from it.
            gps = RanchLifeApplication.gps;
            arButton=view.findViewById(R.id.ar_button);
            placesRecyclerView=view.findViewById(R.id.place_recycler);
            zoomIn=view.findViewById(R.id.zoom_in);
            zoomOut=view.findViewById(R.id.zoom_out);
            rippleLayout=view.findViewById(R.id.rippleLayout);


            memoryButton=view.findViewById(R.id.memory_button);
            // The AR button is enabled here only for an AR-type smart button. Otherwise it keeps
            // its layout state until getParkDetails finds an "ar" item.
            if (smartButtonModel != null) {
                if (smartButtonModel.getType().equals(SmartButtonEventHandler.TAG_AR)) {
                    arButton.setEnabled(true);
                }
            }

            addMapFragment();
            ImageView backArrow = (ImageView) view.findViewById(R.id.ivBackFromDetails);
            // Closes any open info window before popping the fragment, then resets the memory
            // toggle so memories start hidden next time.
            backArrow.setOnClickListener(v -> {
                if (currentInfoWindow != null) {
                    infoWindowManager.toggle(currentInfoWindow, true);
                }
                popFragment();
                isMemoryButtonClicked=true;
            });


            // With mEnableAr false, any running wait is cancelled and AR may start only for an
            // AR-type smart button. Without a smart button, the message is shown with the activity
            // as context.
            arButton.setOnClickListener(v -> {
                if(mEnableAr){
                    startAR();
                }else {
                    // A timer already running is cancelled, and clearing the reference lets
                    // startAR create a fresh retry timer for this tap.
                    if(timer!=null){
                        timer.cancel();
                    }
                    timer=null;
                  if (smartButtonModel != null) {
                        if(smartButtonModel.getType().equals(SmartButtonEventHandler.TAG_AR)) {
                            startAR();
                        }else {
                            CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.ar_disables_message),
                                    context);
                        }
                    } else {
                        CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.ar_disables_message),
                                getActivity());
                    }
                }
            });

           // Toggle. Turning it on highlights the button and loads own memories at the GPS
           // position. Turning it off restores the style and redraws the selected place through
           // getParkDetails with no callback. Because the flag is already true by then, that
           // redraw leaves the memories out.
           memoryButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {

                   if (isMemoryButtonClicked){
                       isMemoryButtonClicked=false;
                       memoryButton.setTextColor(getResources().getColor(R.color.white));
                       memoryButton.setBackground(getResources().getDrawable(R.drawable.bg_button_smart_button_primary));

                       // If no location is available, the button stays highlighted and the flag
                       // stays false, but no memory markers are added.
                       if(gps.canGetLocation()){
                           final double latitude = gps.getLatitude();
                           final double longitude = gps.getLongitude();

                           getMineMemoryForCommunity(latitude,longitude);


                       }



                   }
                   else {
                       isMemoryButtonClicked=true;
                       memoryButton.setBackground(getResources().getDrawable(R.drawable.bg_button_smart_button));
                       memoryButton.setTextColor(getResources().getColor(R.color.smartbuttoncolor));
                       getParkDetails(PASmartButtonAdapter.selectedButtonId,null);

                   }

               }
           });



            // Horizontal, fixed-size strip. The adapter shares menusListWithMapData, so
            // notifyDataSetChanged in checkAndAddPlacesMenu shows the menus added later.
            placesRecyclerView.setHasFixedSize(true);
            placesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            placesRecyclerView.setItemAnimator(new DefaultItemAnimator());
            paSmartButtonAdapter = new PASmartButtonAdapter(getContext(),menusListWithMapData,this);
            placesRecyclerView.setAdapter(paSmartButtonAdapter);
            // Both zoom buttons use googleMap, which is assigned only in onMapReady, so they
            // assume the map is already ready.
            zoomIn.setOnClickListener(v -> {
                googleMap.animateCamera(CameraUpdateFactory.zoomIn());

            });
            zoomOut.setOnClickListener(v -> {
                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
            });


            // Starts the menu load that fills the strip. Each menu found then triggers its own
            // details request.
            getCustomMenus();



            // The AR button styling check runs only on devices that have both an accelerometer and
            // a magnetic field sensor, the same pair startAugmentedReality requires.
            SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                if (gps.canGetLocation()) {
                    getNearByPlacesCurrentLocation(gps.getLatitude(),gps.getLongitude());

                }
            }




        } catch (Exception e) {
            e.printStackTrace();

        }
    }
    /**
     * Styles the AR button from the places near the device, searched within the smart button's
     * radius. If there are any places, it gets the primary style. If there are none, public
     * memories and then own memories are requested before the style is set.
     */
    private void getNearByPlacesCurrentLocation(double latitude, double longitude) {
        MainActivity mainActivity = (MainActivity) getActivity();
        ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
        Call<NearByPlaces> call = service.getNearByPlaces(latitude, longitude, smartButtonModel.getRadius(), RanchLifeApplication.gps.getAccuracy());
        call.enqueue(new ApiCallback<NearByPlaces>(mainActivity) {
            @Override
            public void onSuccess( NearByPlaces park) {
                if (park.getList().size() > 0) {
                    arButton.setBackground(getResources().getDrawable(R.drawable.bg_button_smart_button_primary));

                } else {

                    // The nested requests run one after another. Each enqueues the next only from
                    // the previous onSuccess, so a failure at any step leaves the button style
                    // unchanged.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
                    Call<MemoryModel> call = service.getMemory(latitude, longitude, RanchLifeApplication.gps.getAccuracy());
                    call.enqueue(new ApiCallback<MemoryModel>(mainActivity) {
                        @Override
                        public void onSuccess(MemoryModel memory) {
                            MainActivity mainActivity = (MainActivity) getActivity();

                            ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
                            Call<MemoryModel> call = service.getMineMemory(latitude, longitude);
                            call.enqueue(new ApiCallback<MemoryModel>(mainActivity) {
                                @Override
                                public void onSuccess(MemoryModel mineMemory) {
                                    if (park.getList().size() > 0 && memory.getMemories().size() > 0) {
                                        arButton.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_button_smart_button_primary));

                                    } else {
                                        arButton.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_button_smart_button_primary_disable));
                                    }
                                }

                                @Override
                                public void onFailure(Call<MemoryModel> call, Throwable t) {
                                    super.onFailure(call, t);
                                }
                            });


                        }

                        @Override
                        public void onFailure(Call<MemoryModel> call, Throwable t) {
                            super.onFailure(call, t);
                        }
                    });
                }

            }

            @Override
            public void onFailure(Call<NearByPlaces> call, Throwable t) {
                super.onFailure(call, t);
            }
        });
    }

    /**
     * Forwards the saved state to the map fragment and the info window manager so both can restore
     * it after the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mapFragment.onSaveInstanceState(outState);
        infoWindowManager.onSaveInstanceState(outState);
    }

    /**
     * Add the MapFragment to the layout
     */
    private void addMapFragment() {
        // Tag under which the map fragment is added. The lookup below uses the container id
        // instead.
        final String FRAGMENT_TAG = SupportMapFragment.class.getName();

        // We first need to look up the SupportMapFragment to see if it exists,
        // else create it.

        mapFragment =
                (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // A new map fragment is created only when the child manager has none in R.id.map, for
        // example on first display rather than after recreation, so two maps are never stacked.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment, FRAGMENT_TAG).commit();
        }

        // Now that we have added the fragment, we can initiate the map.
        // Failures are ignored so the screen still opens without a map.

        try {
            // The map is delivered to onMapReady, which in turn builds the location client.
            mapFragment.getMapAsync(this);
        } catch (Exception ex) {
        }
    }

    /**
     * Starts AR once location permission is held and, on API 26 and above, the fix is accurate
     * enough. Otherwise it keeps retrying through a 30-second timer whose ticks call back into
     * this method.
     */
    private void startAR() {
        // Without coarse permission, only the permission request is made. AR does not start until
        // a later tap.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            checkPermissions();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("Vertically", String.valueOf(RanchLifeApplication.gps.getLocation().getVerticalAccuracyMeters()));
                // Proceeds when horizontal accuracy is above 0 and vertical accuracy is under 100
                // m. For example, accuracy 12 with vertical 30 starts AR, while vertical 150
                // waits.
                if(RanchLifeApplication.gps.getAccuracy()>0.0 && RanchLifeApplication.gps.getLocation().getVerticalAccuracyMeters()<100) {

                    // Dismisses the dialog and cancels the timer before starting, so the remaining
                    // ticks stop retrying. Each success reached from a tick therefore runs
                    // startAugmentedReality only once.
                    dismissWaitDialog();
                    if(timer!=null){
                        timer.cancel();
                    }
                    startAugmentedReality();

                }else {


                    // Each tick calls startAR again, and this null check stops those calls from
                    // creating further timers.
                    if(timer==null) {

                        // Keep retrying for up to 30 seconds while the location accuracy improves
                        timer =new CountDownTimer(30000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                showWaitDialog();
                                startAR();
                                // Integer division maps any remaining time from 20000 to 20999 ms
                                // to 20, so a tick in that second, about ten seconds in, shows the
                                // message.
                                if((millisUntilFinished/1000)==20) {
                                    CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.ar_disables_message),
                                            context);
                                }
                            }

                            // Reached after 30 s if the accuracy never qualified. The dialog is
                            // closed and the no-places message is shown.
                            public void onFinish() {
                                dismissWaitDialog();
                                CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.no_nearby_places_message),
                                        context);

                            }
                        };
                        timer.start();



                    }



                }
            } else {
                // Before API 26 (O) there is no vertical accuracy to wait for, so AR starts at once.
                startAugmentedReality();
            }
        }
    }
    /**
     * Keeps one dialog. Later calls only show it again if it is hidden, so the one-second ticks do
     * not stack dialogs.
     */
    public void showWaitDialog() {
        if (waitDialog!=null) {
            if(!waitDialog.isShowing()) {
                waitDialog.show();
            }
        } else {
            waitDialog = new ProgressDialog(getContext());
            waitDialog.setMessage("Waiting on location data from your device.");
            waitDialog.show();
        }
    }
    /**
     * Dismisses only a dialog that exists and is showing. Any exception is caught and printed, so
     * lifecycle callers can call it unconditionally.
     */
    public void dismissWaitDialog() {
        try {
            if (waitDialog!=null&&waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Runs after buildGoogleApiClient connects. It asks for fused updates every 1000 ms at
     * balanced power, but only when fine location permission is granted.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {


        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Handles the first fix. It replaces the current-location marker, centres the camera, zooms to
     * 12 with a maximum of 14, starts the layout ripple, and then stops further updates.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        // The old marker is removed so only one current-location marker exists.
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (getContext() != null) {
                Bitmap icon = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.current_marker)).getBitmap();
                // The icon is scaled to 50 by 50 px, and the anchor below centres it on the
                // position.
                Bitmap smallMarker = Bitmap.createScaledBitmap(icon, 50, 50, false);

            // The move centres the map at once, and the animated zoom then runs from that centre.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

            googleMap.animateCamera(CameraUpdateFactory.zoomTo(12));

            googleMap.setMaxZoomPreference(14);

            // This ripple belongs to the view layout. getParkDetails draws a separate MapRipple on
            // the map itself.
            rippleLayout.startRippleAnimation();

            if (googleMap != null)
                mCurrLocationMarker = googleMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                .anchor(0.5f, 0.5f)
                );

        }
        // Only one location fix is needed; stop the running location updates
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

        }
    }


    /**
     * Renders a view offscreen. It lays the view out over the display size and draws it into an
     * ARGB_8888 bitmap of its measured size. The context must be an Activity because of the cast.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        view.setLayoutParams(new
                LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }


    /**
     * Repeatedly animates the overlay width from 0 to 2000 over 1200 ms with linear timing,
     * repeating 99999 times. The animated fraction is read but not used.
     */
    public void OverLay(GroundOverlay groundOverlay) {
        ValueAnimator vlAnimator = new ValueAnimator();
        vlAnimator = ValueAnimator.ofInt(0, 2000);
        vlAnimator.setRepeatCount(99999);
        vlAnimator.setDuration(1200);
        vlAnimator.setEvaluator(new IntEvaluator());
        vlAnimator.setInterpolator(new LinearInterpolator());
        vlAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedFraction = animation.getAnimatedFraction();
                Integer valueInt = (Integer) animation.getAnimatedValue();
                groundOverlay.setDimensions(valueInt);
            }
        });
        vlAnimator.start();
    }


    /**
     * Keeps the map, applies the JSON style from a string resource, and hides the my-location
     * button. The location client is built only when fine permission is granted, which on API
     * levels below 23 comes from install time.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {


        if (googleMap != null) {
            this.googleMap = googleMap;

        }
       // setMapStyle returns false when the style cannot be parsed. The map then keeps the default
       // style, and only a log entry is written.
       boolean success = googleMap.setMapStyle(

                new MapStyleOptions(getActivity().getResources().getString(R.string.map_json)));
        if(!success) {
            Log.e("ContentValues", "Style parsing failed.");
        }


        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                //Location Permission already granted
                buildGoogleApiClient();
                googleMap.setMyLocationEnabled(false);
            }
        } else {
            buildGoogleApiClient();
            googleMap.setMyLocationEnabled(false);
        }
    }

    /**
     * Connecting leads to onConnected, which requests the location updates.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    private void setMarkers() {

            LatLng latLng = new LatLng(Double.parseDouble("27.5617602"),
                    Double.parseDouble("76.5947113"));
            MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                    .icon(BitmapFromVector(getContext(), R.drawable.location_marker));

            googleMap.addMarker(markerOptions);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));

    }



    private BitmapDescriptor BitmapFromVector(Context context, int vectorResId) {

            // below line is use to generate a drawable.
            Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);

            // below line is use to set bounds to our vector drawable.
            vectorDrawable.setBounds(0, 0,
                    vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight());

            // below line is use to create a bitmap for our
            // drawable which we have added.
            Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);

            // below line is use to add bitmap in our canvas.
            Canvas canvas = new Canvas(bitmap);

            // below line is use to draw our
            // vector drawable in canvas.
            vectorDrawable.draw(canvas);

            // after generating our bitmap we are returning our bitmap.
            return BitmapDescriptorFactory.fromBitmap(bitmap);

    }



    /**
     * Requests coarse location permission only when it is not granted. The request code is
     * LOCATION_PERMISSION_ID.
     */
    public boolean checkPermissions() {
        boolean result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;


        if (result) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_ID);
        }
        return false;
    }

    /**
     * The compass-style AR needs an accelerometer and a magnetic field sensor. Without both, a
     * message is shown. With both and a usable location, the nearby-place chain starts.
     */
    public void startAugmentedReality() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null || sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.phone_not_support_ar_message),
                    context);
        } else {
            if (gps.canGetLocation()) {
                final double latitude = gps.getLatitude();
                final double longitude = gps.getLongitude();
                getNearByPlaces(latitude, longitude);
            }
        }
    }

    /**
     * First step of the AR chain. It searches within AppuntaConstants.MAX_DISTANCE rather than the
     * smart button radius. An empty result ends the chain with a message, and otherwise the places
     * are passed on to getMemory.
     */
    private void getNearByPlaces(final double latitude, final double longitude) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        showLoader(true);
        final ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
        Call<NearByPlaces> call = service.getNearByPlaces(latitude, longitude,AppuntaConstants.MAX_DISTANCE, RanchLifeApplication.gps.getAccuracy());
        call.enqueue(new ApiCallback<NearByPlaces>(mainActivity) {
            @Override
            public void onSuccess( NearByPlaces nearByPlaces) {
                showLoader(false);
                if (nearByPlaces.getList().size() > 0) {
                    getMemory(latitude, longitude, nearByPlaces.getList());
                } else {
                    CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.no_nearby_places_not_found), context);
                }
            }

            @Override
            public void onFailure(Call<NearByPlaces> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);


            }
        });
    }

    /**
     * Second step. It fetches public memories near the position and hands them, together with the
     * places, to getMineMemory. A failure ends the chain after hiding the loader.
     */
    private void getMemory(final double latitude, final double longitude, final List<OPA> nearByPlaces) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        showLoader(true);
        final ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
        Call<MemoryModel> call = service.getMemory(latitude, longitude, RanchLifeApplication.gps.getAccuracy());
        call.enqueue(new ApiCallback<MemoryModel>(mainActivity) {
            @Override
            public void onSuccess( MemoryModel memoryResponse) {
                showLoader(false);
                getMineMemory(latitude, longitude, nearByPlaces, memoryResponse);
            }

            @Override
            public void onFailure(Call<MemoryModel> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    /**
     * Last step. It merges own memories into the public list in place, then opens AR if there is
     * anything to show. For example, 3 public memories plus 2 own memories, one of them approved,
     * give 4 memories.
     */
    private void getMineMemory(final double latitude, final double longitude, final List<OPA> nearByPlaces, final MemoryModel memoryResponse) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        showLoader(true);
        final ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
        Call<MemoryModel> call = service.getMineMemory(latitude, longitude);
        call.enqueue(new ApiCallback<MemoryModel>(mainActivity) {
            @Override
            public void onSuccess( MemoryModel mineMemory) {
                showLoader(false);
                List<Memory> updatedList = new ArrayList<>();
                // When the public list is empty, every own memory is added whatever its status.
                if (mineMemory.getMemories().size() > 0) {
                    if (memoryResponse.getMemories().size() > 0) {
                        // Only own memories that are not yet approved are missing from the public list
                        for (int i = 0; i < mineMemory.getMemories().size(); i++) {
                            // The status is compared case-insensitively, so "Approved" also counts
                            // as approved.
                            if (!mineMemory.getMemories().get(i).getStatus().equalsIgnoreCase("approved")) {
                                updatedList.add(mineMemory.getMemories().get(i));
                            }
                        }
                        memoryResponse.getMemories().addAll(updatedList);
                    } else {

                        memoryResponse.getMemories().addAll(mineMemory.getMemories());
                    }
                }
                // Proceeds if either the places or the merged memories are non-empty.
                if (nearByPlaces.size() > 0 || memoryResponse.getMemories().size() > 0) {

                    gotoAR(nearByPlaces, memoryResponse.getMemories());
                } else {
                    CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.no_nearby_places_message), context);
                }
            }

            @Override
            public void onFailure(Call<MemoryModel> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    /**
     * Starts EyeViewActivity. The places go under NEARBYPLACE, the memories under MEMORY, and
     * "IS_FROM" is set to "MAP" so the activity knows where it was opened from.
     */
    private void gotoAR(List<OPA> mNearByPlace, ArrayList<Memory> memories) {
        Intent intent = new Intent(getContext(), EyeViewActivity.class);
        intent.putExtra(NEARBYPLACE, (Serializable) mNearByPlace);
        intent.putExtra(MEMORY, memories);
        intent.putExtra("IS_FROM","MAP");
        getActivity().overridePendingTransition(R.animator.card_flip_right_in,
                R.animator.card_flip_right_out);
        startActivity(intent);
    }


    // Loads the user's own memories and shows them on the map
    private void getMineMemoryForCommunity(final double latitude, final double longitude) {
        final MainActivity mainActivity = (MainActivity) getActivity();
        showLoader(true);
        final ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
        Call<MemoryModel> call = service.getMineMemory(latitude, longitude);
        call.enqueue(new ApiCallback<MemoryModel>(mainActivity) {
            @Override
            public void onSuccess( MemoryModel mineMemory) {
                showLoader(false);
                // Own memories are appended to memoryModelList, and every entry in that list is
                // then drawn.
                if (mineMemory.getMemories().size() > 0) {
                    memoryModelList.addAll(mineMemory.getMemories());
                    // A fresh title map is made before drawing, because setMarkersForMemoryData
                    // puts each memory into memoryHashMap.
                    memoryHashMap = new HashMap<>();
                    if (memoryModelList != null && !memoryModelList.isEmpty()) {
                        for (Memory memory : memoryModelList) {
                            setMarkersForMemoryData(memory);

                        }
                    }
                } else {

                    // With no own memories, the toggle flag and button style are reset to off so
                    // the button matches the empty map.
                    isMemoryButtonClicked=true;
                    memoryButton.setBackground(getResources().getDrawable(R.drawable.bg_button_smart_button));
                    memoryButton.setTextColor(getResources().getColor(R.color.smartbuttoncolor));
                    CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.no_memory_found), getActivity());
                }
            }

            @Override
            public void onFailure(Call<MemoryModel> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    /**
     * Loads the app's custom menus as raw JSON. It keeps only entries whose item_type is "Place",
     * compared case-insensitively, keeping their name, type and id, and passes them on to be
     * checked for map data.
     */
    private void getCustomMenus() {
        final MainActivity mainActivity = (MainActivity) getActivity();
        showLoader(true);
        final ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = service.getCustomMenus();
        call.enqueue(new ApiCallback<ResponseBody>(mainActivity) {
            @Override
            public void onSuccess( ResponseBody customMenusResponse) {
                showLoader(false);

                try {
                    JSONObject json = new JSONObject(customMenusResponse.string());
                    // The menus are read only when the "success" field is true. A missing field
                    // throws and is caught below.
                    Boolean isEventSuccess = json.getBoolean("success");
                    if(isEventSuccess) {

                        JSONArray menuArray = json.getJSONArray("menus");
                        List<Menus> menusListWithoutMapData = new ArrayList<>();
                        for (int i = 0; i < menuArray.length(); i++) {
                            JSONObject rec = menuArray.getJSONObject(i);
                            final Menus m = new Menus();
                            if(rec.has("item_type")) {
                                if ((rec.getString("item_type").equalsIgnoreCase("Place"))) {
                                    m.setName(rec.getString("name"));
                                    m.setItemType(rec.getString("item_type"));
                                    m.setId(rec.getInt("id"));
                                    menusListWithoutMapData.add(m);
                                }
                            }
                        }
                        // Each kept menu is checked separately in checkAndAddPlacesMenu before it
                        // can appear in the strip.
                        checkAndAddPlacesMenu(menusListWithoutMapData);
                    }
                } catch (Exception e) {
                    // Any parse error leaves the strip without new buttons. The exception is
                    // printed.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }


    /**
     * Makes one details request per menu. The requests run in parallel and each shows its own
     * progress HUD. A menu is added from its callback only if a mappable item is found.
     */
    private void checkAndAddPlacesMenu(List<Menus> menusListWithoutMapData) {

            for(final Menus m : menusListWithoutMapData) {
                getParkDetails(m.getId(), new customMenuListTaskInterface() {
                    @Override
                    public void getMenuListForMap(OPA opaPlaceData) {
                        if (opaPlaceData != null) {
                            menusListWithMapData.add(m);

                            // Responses can arrive in any order, so the list is sorted again after
                            // each addition to keep the strip in id order.
                            listSorting(menusListWithMapData);
                            paSmartButtonAdapter.notifyDataSetChanged();

                        }

                    }
                });
            }
    }

    /**
     * Sorts in place in ascending id order. For example, ids 7, 3, 5 become 3, 5, 7.
     */
    void listSorting(List<Menus> arr) {

        Collections.sort(arr, new Comparator<Menus>() {
            @Override
            public int compare(Menus h1, Menus h2) {
                return h1.getId().compareTo(h2.getId());  //ASC order
            }
        });


    }


    /**
     * Shows the matching info window for place and memory markers and records the clicked object
     * in a static field. It always returns true, so the map's default marker behaviour does not
     * run. Markers without a known snippet, such as the current-location marker, open nothing.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        InfoWindow window = null;

        // currentPlaceMarker alternates between set and null on each click, whichever marker is
        // clicked. getParkDetails treats a non-null value as a sign that a window is open.
        if(currentPlaceMarker!=null){
            currentPlaceMarker=null;
        }else
        {
            currentPlaceMarker=marker;
        }

        // The snippet tells place markers (FORM_VIEW) from memory markers (MEMORY_VIEW), and the
        // matching shared window is picked.
        if (FORM_VIEW.equals(marker.getSnippet())) {
            window = GoogleMapFragment.formWindow;
            currentInfoWindow= window;
        } else if (MEMORY_VIEW.equals(marker.getSnippet())) {
            window = GoogleMapFragment.memoryWindow;
             currentInfoWindow= window;
        }
        if (window != null) {
            window.setPosition(marker.getPosition());

            if (FORM_VIEW.equals(marker.getSnippet())) {
                // The title lookup uses the same trimming as the put in setPAMarkers and
                // setMarkersForMemoryData.
                newOpaObjectByTitle = opaHashMap.get(marker.getTitle().trim());
            } else if (MEMORY_VIEW.equals(marker.getSnippet())) {
                memoryObject = memoryHashMap.get(marker.getTitle().trim());

            }
            infoWindowManager.toggle(window, true);
        }

        return true;
    }



    /**
     * Fetches a menu's items. With a callback, it only reports the first mappable item, which is
     * used to build the strip. With a null callback, it redraws the map for that menu. A progress
     * HUD shows until the request succeeds or fails.
     */
    public void getParkDetails(int PlaceId, customMenuListTaskInterface menuListForMarker) {
        MainActivity mainActivity = (MainActivity) getActivity();
        KProgressHUD progressDialog = KProgressHUD.create(mainActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(R.color.white)
                .setMaxProgress(100)
                .setDimAmount(0.5f)
                .setAnimationSpeed(2)
                .setCancellable(false)
                .show();
        progressDialog.setProgress(25);

        ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = service.getMenuPlaceDetails(PlaceId);
        call.enqueue(new ApiCallback<JsonObject>(mainActivity) {
            @Override
            public void onSuccess( JsonObject singlePAResponse) {
                progressDialog.dismiss();


                // Expects a response of the form {"menu": {"items": [...]}}, with the items parsed
                // by Gson into OPA objects.
                JsonObject jsonElement = singlePAResponse.getAsJsonObject("menu");

                JsonArray jsonArray = jsonElement.getAsJsonArray("items");


                Gson gson = new Gson();
                List<OPA> list = gson.fromJson(jsonArray, new TypeToken<List<OPA>>() {
                }.getType());

                // Items are scanned in order until the first one with the "map" feature and
                // coordinates. The callback fires at most once. An "ar" item seen earlier sets
                // mEnableAr, and any other item clears it. For example, items [ar, plain, map]
                // give true, then false, then the callback, so mEnableAr ends false.
                if (menuListForMarker != null) {
                    if (list != null && !list.isEmpty()) {

                        for (OPA opaPlaceData : list) {
                            if (opaPlaceData.getUi_features().contains("map") && opaPlaceData.latitude != null && opaPlaceData.longitude != null) {

                                menuListForMarker.getMenuListForMap(opaPlaceData);
                                break;

                            } else if (opaPlaceData.getUi_features().contains("ar")){
                                mEnableAr=true;
                                arButton.setEnabled(true);
                            }else {
                                mEnableAr=false;
                            }
                        }
                    }
                } else {
                    // Redraw mode. An empty list only shows a message and leaves the map as it
                    // was.
                    if (list != null && !list.isEmpty()) {

                        // An open window is closed first so it does not stay over a cleared map.
                        if(currentInfoWindow!=null&&currentPlaceMarker!=null){
                            infoWindowManager.toggle(currentInfoWindow, true);
                            currentPlaceMarker =null;
                        }

                        opaHashMap = new HashMap<>();
                        // clear removes every marker and overlay, including the current-location
                        // marker, so memories and location are drawn again below.
                        googleMap.clear();
                        // Memories are drawn again only while the toggle is on and some have been
                        // loaded.
                        if(isMemoryButtonClicked==false && (memoryModelList.size()>0)){
                            memoryHashMap = new HashMap<>();
                            if (memoryModelList != null && !memoryModelList.isEmpty()) {
                                for (Memory memory : memoryModelList) {
                                    setMarkersForMemoryData(memory);
                                }
                            }
                        }



                        // The stale marker reference only shows that a fix has arrived. The marker
                        // itself was removed by clear and is added again at mLastLocation.
                        if (mCurrLocationMarker != null) {
                            LatLng latLngs = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());


                            if (getContext() != null) {

                                 bitmapDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.current_marker);

                                Bitmap smallMarker = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), 50, 50, false);

                                googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLngs));

                                // The redraw zooms to 14 with a maximum of 17, closer than the 12
                                // and 14 used for the first fix.
                                googleMap.animateCamera(CameraUpdateFactory.zoomTo(14));

                                googleMap.setMaxZoomPreference(17);





                            // The map ripple around the location uses a distance of 20, a 4000 ms
                            // cycle and 0.7 transparency.
                            mapRipple = new MapRipple(googleMap, latLngs,
                                    requireActivity());
                            mapRipple.withDistance(20);
                            mapRipple.withRippleDuration(4000);
                            mapRipple.withTransparency(.7f);

                                // Context.getColor(int) exists only from API 23, so the colours
                                // and stroke are set only there, and older versions keep the
                                // library defaults.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    mapRipple.withFillColor(requireActivity().getColor(R.color.select_tab));
                                    mapRipple.withStrokeColor(requireActivity().getColor(R.color.route_color));
                                    mapRipple.withStrokewidth(1);

                                }
                            mapRipple.startRippleMapAnimation();

                                if (googleMap != null)
                                    mCurrLocationMarker = googleMap.addMarker(new MarkerOptions()
                                                    .position(latLngs)
                                                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                                    .anchor(0.5f, 0.5f)
                                    );
                            }
                        }



                            // Uses the same filter as callback mode. Each setPAMarkers call moves
                            // the camera, so the view ends on the last place added.
                            for (OPA opaPlaceData : list) {
                                if (opaPlaceData.getUi_features().contains("map") && opaPlaceData.latitude != null && opaPlaceData.longitude != null) {
                                    setPAMarkers(opaPlaceData);

                            }
                            }

                    } else {
                        CommonUtils.showToastDialog("No places available for ", context);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                super.onFailure(call, t);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Adds one place marker, green if the place is open now and orange otherwise. The place is
     * recorded for click lookup and the camera centres on it at zoom 15. The shared form window is
     * then rebuilt for this position.
     */
    private void setPAMarkers(OPA opaPlaceData) {

        if (googleMap != null) {
            infoWindowManager.onMapReady(googleMap);
        }
        // Going through String.valueOf lets the coordinates be parsed whether the fields hold
        // numbers or numeric text.
        LatLng latLng = new LatLng(Double.parseDouble(String.valueOf(opaPlaceData.latitude)),
                Double.parseDouble(String.valueOf(opaPlaceData.longitude)));
        MarkerOptions markerOptions = null;

        if (opaPlaceData.isOpenNow==true) {
            markerOptions = new MarkerOptions().position(latLng).title(opaPlaceData.name.trim()).snippet(FORM_VIEW)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.green_location_marker));
        } else {
            markerOptions = new MarkerOptions().position(latLng).title(opaPlaceData.name.trim()).snippet(FORM_VIEW)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.orange_location_marker));
        }
        // The key must match the marker title exactly, both trimmed, because onMarkerClick looks
        // places up by title.
        this.opaHashMap.put(opaPlaceData.name.trim(), opaPlaceData);
        googleMap.addMarker(markerOptions);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));

        if (getContext() != null) {
            int markerOffsetLeft = (int) getContext().getResources().getDimension(R.dimen.marker_offset_x);
            int markerOffsetTop = (int) getContext().getResources().getDimension(R.dimen.marker_offset_y);
            InfoWindow.MarkerSpecification markerSpec = new InfoWindow.MarkerSpecification(markerOffsetLeft, markerOffsetTop);

            // The window is rebuilt only when a context exists, and only then is this fragment set
            // as the marker click listener.
            formWindow = new InfoWindow(markerOptions.getPosition(), markerSpec, new InfoWindowFragment());
            googleMap.setOnMarkerClickListener(this);
        }
    }

    /**
     * Adds one memory marker and keeps it in markerList. The caller must have created
     * memoryHashMap first. The camera centres on the marker at zoom 15, and the shared memory
     * window is rebuilt for it.
     */
    private void setMarkersForMemoryData(Memory memory) {
        if (googleMap != null) {
            infoWindowManager.onMapReady(googleMap);
        }
        LatLng latLng = new LatLng(Double.parseDouble(String.valueOf(memory.getLat())),
                Double.parseDouble(String.valueOf(memory.getLng())));
        MarkerOptions markerOptions = null;

        markerOptions = new MarkerOptions().position(latLng).title(memory.getTitle().trim()).snippet(MEMORY_VIEW)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.memory_icon));

        // Memories with the same trimmed title share one key, so a click on any of them opens the
        // last one put.
        this.memoryHashMap.put(memory.getTitle().trim(), memory);
        markerList.add(googleMap.addMarker(markerOptions));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));

        int markerOffsetLeft = (int) getContext().getResources().getDimension(R.dimen.marker_offset_x);
        int markerOffsetTop = (int) getContext().getResources().getDimension(R.dimen.marker_offset_y);
        InfoWindow.MarkerSpecification markerSpec = new InfoWindow.MarkerSpecification(markerOffsetLeft, markerOffsetTop);
        memoryWindow = new InfoWindow(markerOptions.getPosition(), markerSpec, new InfoMemoryFragment());
        googleMap.setOnMarkerClickListener(this);
    }

    /**
     * Used by checkAndAddPlacesMenu. getParkDetails calls it at most once, with the first mappable
     * item.
     */
    public interface customMenuListTaskInterface {
        void getMenuListForMap(OPA opaPlaceData);
    }
    /**
     * Hides the logo title and toolbar while the map shows. The host must be a MainActivity
     * because of the cast.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(false);
        activity.showHideToolBar(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also passes the pause on to the map fragment.
        mapFragment.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A location-accuracy wait still running when the screen is left ends with it.
        if (timer != null) {
            timer.cancel();
        }
        // Closes the wait dialog so it does not outlive the view.
        dismissWaitDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the static info window manager.
        infoWindowManager.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapFragment.onLowMemory();
    }

    @Override
    public void onStop() {
        super.onStop();
    }




    @Override
    public void onPlaceButtonClick(int PlaceId) {
        // The strip's first place comes 3 s late (PASmartButtonAdapter); a map left by then ignores it.
        if (isAdded()) {
            // A null callback makes getParkDetails redraw the map for this place.
            getParkDetails(PlaceId,null);
        }
    }

    /**
     * Handles only the result of the location settings prompt. Any other request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LocationSettingsStates states = LocationSettingsStates.fromIntent(data);

        switch (requestCode) {

            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        CommonUtils.showToastDialog("User has clicked on OK - So GPS is on", context);
                        break;

                    case Activity.RESULT_CANCELED:
                        CommonUtils.showToastDialog("User has clicked on NO, THANKS - So GPS is still off.", context);
                        break;

                    default:
                        break;
                }
                break;
        }
    }
}
