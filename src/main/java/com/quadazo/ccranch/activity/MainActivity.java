package com.quadazo.ccranch.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.adapter.CustomMenuButtonAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.dialog.CustomMenuDialog;
import com.quadazo.ccranch.dialog.LoginDialog;
import com.quadazo.ccranch.fragment.BaseFragment;
import com.quadazo.ccranch.fragment.EventDetailFragment;
import com.quadazo.ccranch.fragment.MyRanchLifeFragment;
import com.quadazo.ccranch.fragment.PADetailsFragment;
import com.quadazo.ccranch.hereandhounds.activity.EyeViewActivity;
import com.quadazo.ccranch.hereandhounds.augmentedreality.AppuntaConstants;
import com.quadazo.ccranch.introduction.IntroductionActivity;
import com.quadazo.ccranch.model.CardModel;
import com.quadazo.ccranch.model.MemoryModel;
import com.quadazo.ccranch.model.Menus;
import com.quadazo.ccranch.model.NearByPlaces;
import com.quadazo.ccranch.model.UserResponse;
import com.quadazo.ccranch.multipleimagepicker.ImagePicker;
import com.quadazo.ccranch.nordic.BLEUtils;
import com.quadazo.ccranch.nordic.DeviceListDialog;
import com.quadazo.ccranch.nordic.viewmodels.ConnectionModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.service.GPSTracker;
import com.quadazo.ccranch.service.TrackerService;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.RootFragmentFactory;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;
import com.quadazo.ccranch.utils.User;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * The app's hub. The toolbar shows the community logo, and its menu button opens the side menu:
 * the built-in screens and the community's menus (GET menus). The feed is the first screen, in the
 * container below the toolbar; the screens opened from there go into the container that covers
 * the whole screen. lay_login, the bar at the bottom, shows the user's name (a tap asks to sign
 * out), or for a guest the sign-in that opens the login dialog. A push's extras (arn and itemType,
 * or category) open the screen they name over the feed. The intro runs first on a first start;
 * TrackerService is bound while a user is logged in; once the user is loaded, shaking the phone
 * lists the doors nearby.
 */
public class MainActivity extends FragmentActivity implements SensorEventListener {

    private static final int REQUEST_PAYMENT_CARD = 1234;
    private static final int REQUEST_AUGMENTED_REALITY = 4321;
    private static final int REQUEST_IMAGE_PERMISSION = 741;
    /**
     * The magnitude includes gravity, so a phone at rest reads about 9.8 m/s². A shake must exceed
     * 2.5 times that, about 24.5 m/s².
     */
    private static final float SHAKE_ACCELERATION = 2.5f * SensorManager.GRAVITY_EARTH;

    /**
     * Keys of the side menu's built-in entries (see RootFragmentFactory), in the order of
     * R.array.side_menu_names.
     */
    private static final String[] MENU_IDS = {"my_feed", "neighbors", "settings", "clubs", "parks",
            "programming", "upcoming_events", "community_calendar", "fitness"};

    /**
     * Whether a back press on the first screen only warns before closing the app; screens set it
     * again when the user navigates.
     */
    public static boolean doublePressed = true;
    public static boolean isShareButtonClicked;
    /**
     * Back-stack name of the root screen last opened from the side menu, "" for none.
     */
    public static String menuItemFragmentName = "";
    public static float deviceFontSize = 1f;
    public static boolean blFetchGuestRoles;
    public static String strMobIdInfo = "";
    public static ConnectionModel connectionModel;
    public static View lay_login;
    public static TextView tvName;

    /**
     * Told of the card chosen in PaymentSelectionActivity (request 1234, result extra "data").
     */
    public interface OnCardResultListener {
        void onCardReceived(CardModel.cards card);
    }

    /**
     * True only when bindService returned true, so that unbinding happens at most once.
     */
    private boolean isBound;
    private OnCardResultListener onCardResultListener;
    private LoginDialog loginDialog;
    private CustomMenuDialog menuDialog;
    private SensorManager sensorManager;

    /**
     * Both callbacks are empty; the binding only ties the service to this activity.
     */
    private final ServiceConnection trackerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // A sign-in that had to change its password comes here without rebuilding the client.
        ApiClient.setClient();
        UserPreferences preferences = UserPreferences.getInstance();
        // After finish() in onCreate only onDestroy follows. onDestroy touches no view here, and
        // isBound is still false.
        if (preferences.isFirstTime()) {
            startActivity(new Intent(this, IntroductionActivity.class));
            finish();
            return;
        }
        // The font scale comes from the intent, or else from the device's current configuration.
        deviceFontSize = getIntent().getFloatExtra("DEVICE_FONT_SCALE", getResources().getConfiguration().fontScale);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.navigation_icon);
        }
        lay_login = findViewById(R.id.lay_login);
        tvName = findViewById(R.id.tvName);
        lay_login.setOnClickListener(v -> {
            if (Constants.user == User.GUEST) {
                openLoginDialog();
            } else {
                new AlertDialog.Builder(this).setMessage(R.string.sign_out_question)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> signOut())
                        .setNegativeButton(R.string.str_cancel, null).show();
            }
        });
        // This must come after tvName is found.
        updateNavigationHeaderTitles();
        showLogo();
        connectionModel = new ViewModelProvider(this).get(ConnectionModel.class);
        if (preferences.isLogin()) {
            Intent tracker = new Intent(this, TrackerService.class);
            // The service is both started and bound, so it keeps running after unbinding until
            // signOut stops it.
            startService(tracker);
            isBound = bindService(tracker, trackerConnection, Context.BIND_AUTO_CREATE);
        }
        // On recreation the restored screens are kept. refresh would pop the back stack, and the
        // push would open a second time.
        if (savedInstanceState == null) {
            refresh(null);
            // The push screen goes over the feed that was just committed, into the full-screen
            // container.
            openPushedScreen(getIntent());
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            openCustomMenuDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showHideToolBar(boolean show) {
        if (getSupportActionBar() != null) {
            if (show) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    /**
     * Shows the fragment over the current screen in the full-screen container, with the card flip.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        replaceFragments(fragment, addToBackStack, true);
    }

    /**
     * Shows the feed again from its start, for the given guest experience (null for none).
     */
    public void refresh(String guestExperienceId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops every back-stack entry, so all screens in the full-screen container go before the
        // feed is replaced.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        MyRanchLifeFragment feed = guestExperienceId == null ? MyRanchLifeFragment.newInstance()
                : MyRanchLifeFragment.newInstance(guestExperienceId);
        // The feed is not on the back stack, so a back press on it reaches the double-press check.
        fragmentManager.beginTransaction()
                .replace(R.id.activity_fragment_container, feed, MyRanchLifeFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * The bar's title: the user's name, or for a guest the sign-in.
     */
    public void updateNavigationHeaderTitles() {
        UserPreferences preferences = UserPreferences.getInstance();
        // Name and surname are joined with one space.
        tvName.setText(Constants.user == User.GUEST ? getString(R.string.sign_in)
                : preferences.getName() + " " + preferences.getSurname());
    }

    /**
     * Reloads the user (GET users/me) for the community logo the toolbar shows.
     */
    public void getCurrentUserDetailsForLogoUrl() {
        ApiClient.getClient().create(ApiInterface.class).getCurrentUserDetail().enqueue(new ApiCallback<UserResponse>(this) {
            @Override
            public void onSuccess(UserResponse response) {
                if (response.users != null && response.users.getLogoUrl() != null) {
                    UserPreferences.getInstance().setLogoUrl(response.users.getLogoUrl());
                    showLogo();
                }
            }
        });
    }

    private void showLogo() {
        String logoUrl = UserPreferences.getInstance().getLogoUrl();
        // A null or empty URL leaves the logo view as the layout set it.
        if (!TextUtils.isEmpty(logoUrl)) {
            Picasso.get().load(logoUrl).placeholder(R.mipmap.ic_launcher).into((ImageView) findViewById(R.id.iv_logo_title));
        }
    }

    public void setOnCardResultListener(OnCardResultListener onCardResultListener) {
        this.onCardResultListener = onCardResultListener;
    }

    /**
     * Lets the user pick an image for the chat; the camera permission is asked for first
     * (request 741, whose result the chat screen handles).
     */
    public void openImagePicker() {
        ImagePicker.getInstance().setActivity(this);
        // While the permission is requested the chooser is not opened. The answer for 741 reaches
        // the screens through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_IMAGE_PERMISSION);
        } else {
            ImagePicker.getInstance().createImageChooser();
        }
    }

    /**
     * Loads the community's menus and shows the side menu: the built-in screens the user may see,
     * then those menus.
     */
    public void openCustomMenuDialog() {
        showLoader(true);
        ApiClient.getClient().create(ApiInterface.class).getCustomMenus().enqueue(new ApiCallback<ResponseBody>(this) {
            @Override
            public void onSuccess(ResponseBody body) {
                showLoader(false);
                // The built-in entries come first, and the community's menus are appended after
                // them.
                List<Menus> menus = builtInMenus();
                try {
                    // The body can be read only once. If it has no "menus" key, or cannot be read,
                    // only the built-in entries are shown.
                    JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
                    if (json.has("menus")) {
                        menus.addAll(new Gson().<List<Menus>>fromJson(json.get("menus"), new TypeToken<List<Menus>>() {
                        }.getType()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                showMenuDialog(menus);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    private List<Menus> builtInMenus() {
        String hiddenJson = UserPreferences.getInstance().getHiddenMenu();
        // The hidden menus are a JSON array of MENU_IDS keys, as LoginActivity stores them.
        List<String> hidden = TextUtils.isEmpty(hiddenJson) ? Collections.<String>emptyList()
                : Arrays.asList(new Gson().fromJson(hiddenJson, String[].class));
        // Names are taken by position, so side_menu_names needs at least MENU_IDS.length entries,
        // in the same order.
        String[] names = getResources().getStringArray(R.array.side_menu_names);
        List<Menus> menus = new ArrayList<>();
        for (int i = 0; i < MENU_IDS.length; i++) {
            if (!hidden.contains(MENU_IDS[i])) {
                Menus menu = new Menus();
                menu.strId = MENU_IDS[i];
                // tempID is the 1-based position in MENU_IDS and is kept when earlier entries are
                // hidden: "settings" is always 3.
                menu.tempID = i + 1;
                menu.setName(names[i]);
                menus.add(menu);
            }
        }
        return menus;
    }

    private void showMenuDialog(List<Menus> menus) {
        // The menu response may arrive after the activity has finished.
        if (isFinishing()) {
            return;
        }
        menuDialog = new CustomMenuDialog(this);
        menuDialog.show();
        menuDialog.customMenuRecycler.setLayoutManager(new LinearLayoutManager(this));
        menuDialog.customMenuRecycler.setAdapter(new CustomMenuButtonAdapter(this, menus, this::openMenu,
                menuDialog.firstMenuButton, menuDialog.firstCustomMenuButton));
    }

    /**
     * Opens a side-menu entry's root screen over the feed; the feed's own entry goes back to it.
     */
    private void openMenu(List<Menus> menus, Menus menu) {
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
        // A community menu's id is prefixed with "100", so id 7 gives 1007. Built-in entries use 1
        // to 9.
        int tempId = menu.getItemType() != null ? Integer.parseInt("100" + menu.getId()) : menu.getTempID();
        BaseFragment fragment = RootFragmentFactory.getFragment(tempId, menus);
        // For an unknown id the menu is already dismissed, and nothing else happens.
        if (fragment == null) {
            return;
        }
        // The stack is cleared first, so choosing the feed's entry simply returns to the feed.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (fragment instanceof MyRanchLifeFragment) {
            menuItemFragmentName = "";
            return;
        }
        menuItemFragmentName = fragment.getClass().getSimpleName();
        // The root screen goes on the back stack, so back returns to the feed.
        replaceFragment(fragment, true);
    }

    /**
     * A push names a place, club or event by its arn ("type:id", or the id with the type in
     * itemType), or a side-menu screen by its category.
     */
    private void openPushedScreen(Intent intent) {
        String arn = intent.getStringExtra("arn");
        String category = intent.getStringExtra("category");
        if (!TextUtils.isEmpty(arn)) {
            // For example, "club:12" gives type "club" and id 12. An "itemType" extra overrides
            // the type, and the id is always the last part.
            String[] parts = arn.split(":");
            String type = intent.hasExtra("itemType") ? intent.getStringExtra("itemType") : parts[0];
            int id = Integer.parseInt(parts[parts.length - 1]);
            if ("event".equalsIgnoreCase(type)) {
                replaceFragment(EventDetailFragment.newInstance(id), true);
            } else {
                // Every type other than event opens place details; only "club" gets the clubs
                // title.
                replaceFragment(PADetailsFragment.newInstance(id, getString("club".equalsIgnoreCase(type)
                        ? R.string.clubs : R.string.parks_amp_amenities)), true);
            }
        } else if (!TextUtils.isEmpty(category)) {
            // Hidden entries are not in this list, so a category naming one opens nothing.
            List<Menus> menus = builtInMenus();
            for (Menus menu : menus) {
                if (category.equalsIgnoreCase(menu.getStrId())) {
                    openMenu(menus, menu);
                }
            }
        }
    }

    /**
     * The login dialog of lay_login: it signs in as LoginActivity does, or opens the guest code.
     */
    private void openLoginDialog() {
        loginDialog = new LoginDialog(this);
        loginDialog.setOwnerActivity(this);
        loginDialog.show();
        loginDialog.activity_login_btn_signin.setOnClickListener(v -> {
            String email = loginDialog.activity_login_et_sign_email.getText().toString().trim();
            String password = loginDialog.activity_login_et_sign_pwd.getText().toString().trim();
            if (LoginActivity.validate(this, email, password)) {
                // On success signIn finishes this activity and starts a new MainActivity.
                LoginActivity.signIn(this, email, password);
            }
        });
        // The dialog stays open behind GuestActivity.
        loginDialog.btLoginAsGuest.setOnClickListener(v -> startActivity(new Intent(this, GuestActivity.class)));
    }

    /**
     * Ends the session (DELETE auth) and stops the tracker as a 401 does, keeping the biometric
     * flag and the stored login, so that StartupActivity offers the fingerprint sign-in.
     */
    private void signOut() {
        showLoader(true);
        ApiClient.getClient().create(ApiInterface.class).logout().enqueue(new ApiCallback<Void>(this) {
            @Override
            public void onSuccess(Void response) {
                // The service is unbound before stopService, because a started service that is
                // still bound is not destroyed.
                doUnbindService();
                stopService(new Intent(MainActivity.this, TrackerService.class));
                UserPreferences preferences = UserPreferences.getInstance();
                // These three values are read before the reset and written back after it.
                String email = preferences.getEmail(), password = preferences.getPwd();
                boolean biometric = preferences.isBiomatric();
                preferences.reset();
                preferences.setEmail(email);
                preferences.setPwd(password);
                preferences.setBiomatric(biometric);
                // CLEAR_TASK removes the whole task, so back cannot return to the signed-in hub.
                startActivity(new Intent(MainActivity.this, StartupActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        });
    }

    /**
     * Nearby places and memories around the user, shown in EyeViewActivity; a place picked there
     * opens its details here.
     */
    public void startAugmentedReality() {
        // AR needs both an accelerometer and a magnetometer.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null || sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            CommonUtils.showToastDialog(getString(R.string.phone_not_support_ar_message), this);
            return;
        }
        final GPSTracker gps = RanchLifeApplication.gps;
        // The location is read once and used for both requests.
        final double latitude = gps.getLatitude();
        final double longitude = gps.getLongitude();
        final ApiInterface service = ApiClient.getClient().create(ApiInterface.class);
        showLoader(true);
        service.getNearByPlaces(latitude, longitude, AppuntaConstants.MAX_DISTANCE, gps.getAccuracy()).enqueue(new ApiCallback<NearByPlaces>(this) {
            @Override
            public void onSuccess(final NearByPlaces places) {
                // Memories are requested only after the places arrive. The loader stays up between
                // the two and is hidden on either failure or on the final success.
                service.getMemory(latitude, longitude, gps.getAccuracy()).enqueue(new ApiCallback<MemoryModel>(MainActivity.this) {
                    @Override
                    public void onSuccess(MemoryModel memories) {
                        showLoader(false);
                        // It is enough for either list to have items.
                        if (places.getList().isEmpty() && memories.getMemories().isEmpty()) {
                            CommonUtils.showToastDialog(getString(R.string.no_nearby_places_message), MainActivity.this);
                            return;
                        }
                        startActivityForResult(new Intent(MainActivity.this, EyeViewActivity.class)
                                .putExtra(EyeViewActivity.NEARBYPLACE, places.getList())
                                .putExtra(EyeViewActivity.MEMORY, memories.getMemories()), REQUEST_AUGMENTED_REALITY);
                    }

                    @Override
                    public void onFailure(Call<MemoryModel> call, Throwable t) {
                        super.onFailure(call, t);
                        showLoader(false);
                    }
                });
            }

            @Override
            public void onFailure(Call<NearByPlaces> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A card result when no listener is set falls through to the image picker.
        if (resultCode == RESULT_OK && requestCode == REQUEST_PAYMENT_CARD && onCardResultListener != null) {
            onCardResultListener.onCardReceived((CardModel.cards) data.getSerializableExtra("data"));
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_AUGMENTED_REALITY) {
            // A missing place id gives 0.
            replaceFragment(PADetailsFragment.newInstance(data.getIntExtra(EyeViewActivity.EXTRA_PLACE_ID, 0),
                    data.getStringExtra(EyeViewActivity.EXTRA_FROM)), true);
        } else {
            // Every other result goes to the picker, including cancelled results of 1234 and 4321.
            ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The screens ask through the activity, so the answers are handed on to them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every fragment receives every answer, so each must check the request code itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // With no back stack, the first press only warns and clears the flag; the next press
        // closes the app. Screens set the flag again.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && doublePressed) {
            doublePressed = false;
            Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
            return;
        }
        // Leaving a screen that a guarded smart button opened lets the button be pressed again.
        SmartButtonEventHandler.isSmartButtonPressed = SmartButtonEventHandler.isDownloadButtonPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // The listener is registered in onResume and removed in onPause, so shakes are not
            // read while the activity is paused.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    /**
     * A shake lists the door devices nearby, to open one with the user's FOB ID.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        if (BLEUtils.blCanShake && Math.sqrt(x * x + y * y + z * z) > SHAKE_ACCELERATION) {
            // Further shakes are ignored until BLEUtils.blCanShake is set true again.
            BLEUtils.blCanShake = false;
            DeviceListDialog.showDialog(this, UserPreferences.getInstance().getFobID());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void doUnbindService() {
        // The guard is needed because signOut and onDestroy both unbind, and unbinding a
        // connection that is not bound throws.
        if (isBound) {
            unbindService(trackerConnection);
            isBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed so that their windows do not outlive the activity.
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
        doUnbindService();
        super.onDestroy();
    }
}
