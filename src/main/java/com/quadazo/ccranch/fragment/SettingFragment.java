/*
 * Shows and edits the signed-in user's profile settings (first and last name, privacy switches,
 * searchability and profile photo), plus entry points to payment selection, a help email and a
 * location-based check-in flow. setProfileView copies values from UserPreferences into the views,
 * and edits go through updateUser. updateUser compares them with the stored values and, when a
 * photo path has been picked, uploads it with AWSManager before callUpdateAPI posts the user JSON
 * and writes the server's reply back into preferences. Photo picking runs from openImagePicker
 * through a permission request or the chooser, then onActivityResult, then ImagePickerSetting,
 * then onGetBitmap, which stores selectedPath and triggers updateUser. The check-in button chains
 * three API calls (nearby places, linked users, conditional roles), and only the last one opens
 * CheckInFragment with all three results; the host must be MainActivity, since the code casts its
 * activity to it in several places.
 */
package com.quadazo.ccranch.fragment;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.quadazo.ccranch.BuildConfig;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.activity.PaymentSelectionActivity;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.aws.AWSManager;
import com.quadazo.ccranch.checkin.CheckInFragment;
import com.quadazo.ccranch.checkin.FamilyMembersAdapter;
import com.quadazo.ccranch.checkin.NoLocationDialogFragment;
import com.quadazo.ccranch.imagepicker.ImagePickerInterfaceSetting;
import com.quadazo.ccranch.imagepicker.ImagePickerSetting;
import com.quadazo.ccranch.model.CardModel;
import com.quadazo.ccranch.model.CheckinNearyByPlacesModel;
import com.quadazo.ccranch.model.ConditionalRolesResModel;
import com.quadazo.ccranch.model.LinkedFamilyMembersModel;
import com.quadazo.ccranch.model.OUser;
import com.quadazo.ccranch.model.UserResponse;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.ui.CustomFonts.TextViewBold;
import com.quadazo.ccranch.ui.CustomFonts.TextViewRegular;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for every settings control, as the host through which
 * ImagePickerSetting starts camera and gallery activities, as the receiver of the picked bitmap,
 * and as MainActivity's card-result listener registered in onViewCreated.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener, ImagePickerInterfaceSetting, ImagePickerSetting.OnGetBitmapListener, MainActivity.OnCardResultListener {
    private static final String TAG = "SettingFragment";
    /**
     * Request code for the system Bluetooth-enable screen started from openSettingAlert;
     * onActivityResult does not act on it.
     */
    private final int REQUEST_ENABLE_BT = 10210;
    /**
     * Request code for the system location settings screen started from openSettingAlert;
     * onActivityResult does not act on it.
     */
    private final int REQUEST_ENABLE_LOCATION = 10210;
    private static final int LOCATION_PERMISSION_ID = 1001;
    /**
     * Static, so newInstance writes it on the class and every instance reads the value from the
     * most recent newInstance call; the back arrow compares it with "HOME_SETTING" and
     * "SIDE_MENU_SETTING".
     */
    private static String isSettingText;
    private ImagePickerSetting imagePicker;
    /**
     * Data Uri of the last successful gallery result; it is handed to the picker together with the
     * result Intent, and camera results do not overwrite it.
     */
    private Uri uri = null;
    private EditText titleTextView, subTitleTextView;
    private RoundedImageView profileImageView;
    private TextView userAddress, titlename, subTitletext;
    private TextView versionCodeWithtext;
    private TextView paymentDetailsTextView;
    private TextView paymentLinearLayout;
    private SwitchCompat phoneCheckBox, emailCheckBox, addressCheckBox;
    private SwitchCompat searchableCheckBox;
    private CheckBox paymentCheckBox;
    private UserPreferences preferences;
    /**
     * Local file path of the picked photo, set by onGetBitmap; updateUser uploads it whenever it
     * is non-empty, whether or not any other field changed.
     */
    private String selectedPath;
    /**
     * Placeholder icon shown in place of profileImageView when there is no picture to display.
     */
    ImageView img_pro;
    private LinearLayout lay_img;
    private TextView followersTextView;
    MainActivity parentActivity;
    Context context;
    KProgressHUD kProgressHUD;
    private TextView llEnableLocation;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the
     * origin tag is passed through newInstance instead.
     */
    public SettingFragment() {
    }

    private LinearLayout llSuspendedAccount;
    private TextView tvMobIdInfo;

    public static SettingFragment newInstance(String isSettingText) {
        SettingFragment fragment = new SettingFragment();
        SettingFragment.isSettingText = isSettingText;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the host activity's options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records a screen view named "Setting View" each time the view is created.
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Setting View");
        preferences = UserPreferences.getInstance();
        ((MainActivity) getActivity()).setOnCardResultListener(this);
        // Cached so callUpdateAPI can reach MainActivity and show toasts from its network
        // callback.
        context = getActivity();

        // The editable name fields start hidden behind the titlename and subTitletext labels;
        // tapping a label swaps it for its EditText.
        titleTextView = (EditText) view.findViewById(R.id.fragment_setting_tv_title);
        subTitleTextView = (EditText) view.findViewById(R.id.fragment_setting_tv_subtitle);

        subTitletext = (TextView) view.findViewById(R.id.txt_lastname);
        titlename = (TextView) view.findViewById(R.id.txt_name);
        profileImageView = (RoundedImageView) view.findViewById(R.id.fragment_setting_iv_image);
        versionCodeWithtext = (TextView) view.findViewById(R.id.fragment_setting_tv_payment_version_code_withdate);
        paymentDetailsTextView = (TextView) view.findViewById(R.id.fragment_setting_tv_payment_detail);
        searchableCheckBox = (SwitchCompat) view.findViewById(R.id.fragment_setting_cb_searchable);
        paymentCheckBox = (CheckBox) view.findViewById(R.id.fragment_setting_cb_add_payment);
        phoneCheckBox = (SwitchCompat) view.findViewById(R.id.fragment_setting_cb_phone_privacy);
        emailCheckBox = (SwitchCompat) view.findViewById(R.id.fragment_setting_cb_email_privacy);
        addressCheckBox = (SwitchCompat) view.findViewById(R.id.fragment_setting_cb_address_privacy);
        paymentLinearLayout = (TextView) view.findViewById(R.id.fragment_setting_ll_payment);
        TextView needHelpView = (TextView) view.findViewById(R.id.fragment_setting_btn_need_help);
        llEnableLocation = view.findViewById(R.id.llEnableLocation);
        img_pro = view.findViewById(R.id.profile_img);
        userAddress = view.findViewById(R.id.address);
        lay_img = view.findViewById(R.id.lay_image_upload);
        profileImageView.setOnClickListener(this);
        paymentLinearLayout.setOnClickListener(this);
        llEnableLocation.setOnClickListener(this);
        needHelpView.setOnClickListener(this);
        searchableCheckBox.setOnClickListener(this);
        phoneCheckBox.setOnClickListener(this);
        emailCheckBox.setOnClickListener(this);
        addressCheckBox.setOnClickListener(this);
        lay_img.setOnClickListener(this);
        llSuspendedAccount = view.findViewById(R.id.llSuspendedAccount);
        tvMobIdInfo = view.findViewById(R.id.tvMobIdInfo);

        // Must run after every findViewById above, since it writes preference values straight into
        // those views.
        setProfileView();

        // Formats the build timestamp from BuildConfig with the pattern "MMM dd, yyyy" for the
        // version label.
        CharSequence dateText = DateFormat.format("MMM dd, yyyy", BuildConfig.BUILD_TIME);

        if (dateText == null || TextUtils.isEmpty(dateText)) {
            versionCodeWithtext.setText(getContext().getResources().getString(R.string.version) + " 47 - " + dateText);
        } else {
            versionCodeWithtext.setText(getContext().getResources().getString(R.string.version) + " 47 - " + dateText);
        }
        subTitletext.setOnClickListener(v -> {
            subTitletext.setVisibility(View.GONE);
            subTitleTextView.setVisibility(View.VISIBLE);
        });
        titlename.setOnClickListener(v -> {
            titlename.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
        });
        // Enter key or the Done action submits the names through updateUser; returning false
        // leaves the event unconsumed, so the default editor action still runs.
        titleTextView.setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                updateUser();
            }
            return false;
        });
        subTitleTextView.setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                updateUser();
            }
            return false;
        });
        // From the home screen the arrow just pops this fragment. From the side menu it pops only
        // when the back stack holds more than one entry, and otherwise starts MainActivity. Any
        // other tag value pops nothing.
        view.findViewById(R.id.ivBackFromDetails).setOnClickListener(v -> {
            if (isSettingText.equals("HOME_SETTING")) {
                popFragment();
            } else if(isSettingText.equals("SIDE_MENU_SETTING")){
                if ((getActivity() instanceof MainActivity && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1)) {
                    popFragment();
                } else {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                }
            }
            // Set after every tap, whichever branch ran.
            MainActivity.doublePressed = true;
        });

    }

    /**
     * Saves profile edits. If the names fail validateData, a toast asks for them. If fields differ
     * from preferences and no photo is picked, it updates without a picture. If a photo path
     * exists, it uploads first and then updates. Otherwise it only logs.
     */
    private void updateUser() {
        if (validateData()) {
            String title = titleTextView.getText().toString().trim();
            String subTitle = subTitleTextView.getText().toString().trim();
            boolean searchable = searchableCheckBox.isChecked();
            boolean phone = phoneCheckBox.isChecked();
            boolean email = emailCheckBox.isChecked();
            boolean address = addressCheckBox.isChecked();

            // Only call the API when something differs from the stored profile
            boolean shouldUpdate = false;
            // Comparison ignores case, so changing stored "ab" to "Ab" counts as no change and
            // sends nothing.
            if (!title.equalsIgnoreCase(preferences.getName())) {
                shouldUpdate = true;
            }
            if (!subTitle.equalsIgnoreCase(preferences.getSurname())) {
                shouldUpdate = true;
            }
            if (searchable != preferences.isSearchable()) {
                shouldUpdate = true;
            }
            if (phone != preferences.isPhonePrivacy()) {
                shouldUpdate = true;
            }
            if (email != preferences.isEmailPrivacy()) {
                shouldUpdate = true;
            }
            if (address != preferences.isAddressPrivacy()) {
                shouldUpdate = true;
            }
            // The photo branch is an else-if on selectedPath alone, so a picked photo triggers the
            // upload even when shouldUpdate is false.
            if (shouldUpdate && TextUtils.isEmpty(selectedPath)) {
                Log.e(TAG, "updateUser: update available");
                callUpdateAPI("");
            } else if (!TextUtils.isEmpty(selectedPath)) {
                parentActivity = (MainActivity) getActivity();
                showLoader(true);
                // The upload is keyed by the user id. Only a successful upload that returns a
                // non-empty URL proceeds to the update call with that URL as the picture.
                AWSManager.getInstance().uploadImage(preferences.getUserId(), selectedPath, new AWSManager.OnUploadListener() {
                    @Override
                    public void onUpload(boolean isUpload, String uploadUrl) {
                        // Keeps the loader up across the upload and the update request that
                        // follows; callUpdateAPI's callbacks are what hide it.
                        showLoader(true);
                        if (isUpload && !TextUtils.isEmpty(uploadUrl)) {
                            callUpdateAPI(uploadUrl);
                        } else {
                            showLoader(false);
                            CommonUtils.showToastDialog("Failed to upload Photo.", getContext());
                        }

                    }
                });
            } else {
                Log.e(TAG, "updateUser: No update");
            }
        } else {
            CommonUtils.showToastDialog("Please input your first name and last name.", getContext());
        }
    }

    /**
     * Re-reads every field from the views at call time and sends them all, not just the changed
     * ones. An empty picture leaves the "picture" key out of the body.
     */
    private void callUpdateAPI(String picture) {
        MainActivity parentActivity = (MainActivity) context;
        showLoader(true);
        String title = titleTextView.getText().toString().trim();
        String subTitle = subTitleTextView.getText().toString().trim();
        boolean searchable = searchableCheckBox.isChecked();
        boolean phone = phoneCheckBox.isChecked();
        boolean email = emailCheckBox.isChecked();
        boolean address = addressCheckBox.isChecked();

        JsonObject userFields = new JsonObject();
        userFields.addProperty("first_name", title);
        userFields.addProperty("last_name", subTitle);
        userFields.addProperty("is_searchable", searchable);
        userFields.addProperty("shows_phone", phone);
        userFields.addProperty("shows_email", email);
        userFields.addProperty("shows_address", address);
        if (!TextUtils.isEmpty(picture)) {
            userFields.addProperty("picture", picture);
        }
        JsonObject body = new JsonObject();
        // Body shape is {"user": {"first_name": …, "last_name": …, "is_searchable": …,
        // "shows_phone": …, "shows_email": …, "shows_address": …, "picture"?: …}}.
        body.add("user", userFields);

        showLoader(true);
       // ApiCallback is built with the host MainActivity and delivers the parsed UserResponse to
       // onSuccess; failures go through its onFailure.
       ApiClient.getClient().create(ApiInterface.class).updateUser(body).enqueue(new ApiCallback<UserResponse>((MainActivity) getActivity()) {
           @Override
           public void onSuccess(UserResponse userResponse) {
               showLoader(false);
               OUser user = userResponse.users;
               preferences.setEmail(user.email);
               preferences.setName(user.firstName);
               preferences.setSurname(user.lastName);
               preferences.setProfilePicture(user.picture);
               preferences.setAddress(user.address);
               // A returned week count of 0 keeps the stored value instead of overwriting it.
               if (user.getVisible_place_calendar_weeks() != 0) {
                   preferences.setVisible_place_calendar_weeks(user.getVisible_place_calendar_weeks());
               }
               preferences.setUserType(user.userType);
               // A null token keeps the existing session token.
               if (user.token != null) {
                   preferences.setUserToken(user.token);
               }
               preferences.setFollowers(user.followers);
               preferences.setSearchable(user.isSearchable);
               preferences.setPrivacy(user.isPhonePrivacy, user.isEmailPrivacy, user.isAddressPrivacy);
               // Refreshes the navigation drawer header so the new names show there too.
               parentActivity.updateNavigationHeaderTitles();
               CommonUtils.showSuccessToastDialog("Profile Updated", context);
           }

           @Override
           public void onFailure(Call<UserResponse> call, Throwable t) {
               // The base handler runs first, then the loader is hidden.
               super.onFailure(call, t);
               showLoader(false);
           }
       });
    }

    /**
     * Both trimmed names need at least two characters. For example "A" fails, while " Al " trims
     * to "Al" and passes. The last-name check only matters if the first name already passed.
     */
    private boolean validateData() {
        boolean isValid = false;
        String title = titleTextView.getText().toString().trim();
        String subTitle = subTitleTextView.getText().toString().trim();
        if (!TextUtils.isEmpty(title) && title.length() >= 2) {
            isValid = true;
        } else {
            isValid = false;
        }
        if (isValid && !TextUtils.isEmpty(subTitle) && subTitle.length() >= 2) {
            isValid = true;
        } else {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Fills each label and its matching EditText from preferences so both show the same text.
     * setChecked on the switches does not fire their OnClickListener, so loading values here never
     * triggers updateUser.
     */
    private void setProfileView() {
        titleTextView.setText(preferences.getName());
        titlename.setText(preferences.getName());
        subTitleTextView.setText(preferences.getSurname());
        subTitletext.setText(preferences.getSurname());
        userAddress.setText(preferences.getAddress());
        String url = preferences.getProfilePicture();
        if (!TextUtils.isEmpty(url)) {
            // Picasso decodes the remote picture at no more than 512×512, and onlyScaleDown keeps
            // smaller images at their own size. The grey colour shows while loading.
            Picasso.get().load(String.format("%s", url)).resize(512, 512).onlyScaleDown().placeholder(R.color.grey).into(profileImageView);
            profileImageView.setVisibility(View.VISIBLE);
            img_pro.setVisibility(View.GONE);
        } else {
            img_pro.setVisibility(View.VISIBLE);
            profileImageView.setVisibility(View.GONE);
        }
        searchableCheckBox.setChecked(preferences.isSearchable());
        phoneCheckBox.setChecked(preferences.isPhonePrivacy());
        emailCheckBox.setChecked(preferences.isEmailPrivacy());
        addressCheckBox.setChecked(preferences.isAddressPrivacy());

        // The suspended flag only changes the banner's background: dark red when suspended, green
        // otherwise.
        if (preferences.getSuspendedAccount()){
            llSuspendedAccount.setBackgroundResource(R.drawable.bg_corner_radius_one_side_dark_red);
        }else {
            llSuspendedAccount.setBackgroundResource(R.drawable.bg_corner_radius_one_side_green);
        }

        // Selecting the TextView lets a marquee-ellipsized label scroll its text.
        tvMobIdInfo.setSelected(true);
        tvMobIdInfo.setText(preferences.getMobIdInfo());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == ImagePickerSetting.GALLERY_REQUEST_CODE) {
            // data is read without a null check; for a successful gallery pick it carries the
            // chosen image's Uri.
            uri = data.getData();
        }
        // Only the two request codes started by handleGallery (123) and handleCamera (456) are
        // forwarded to the picker. openImagePicker creates it before either chooser can start; a
        // fragment recreated meanwhile makes it again here.
        if (resultCode == RESULT_OK && (requestCode == ImagePickerSetting.GALLERY_REQUEST_CODE || requestCode == ImagePickerSetting.CAMERA_REQUEST_CODE)) {
            if (imagePicker == null) {
                imagePicker = new ImagePickerSetting(getActivity(), this);
                imagePicker.setOnGetBitmapListener(this);
            }
            imagePicker.onActivityResult(requestCode, uri, data);
        }
    }

    /**
     * Dispatches clicks by view id; the photo, its upload area and each privacy switch share a
     * branch with the others of their kind.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_setting_btn_need_help:
                openMailComposer();
                break;
            case R.id.lay_image_upload:
            case R.id.fragment_setting_iv_image:
                openImagePicker();
                break;
            case R.id.fragment_setting_ll_payment:
                Intent i = new Intent(getContext(), PaymentSelectionActivity.class);
                // Started on the activity, so the result is delivered to MainActivity's
                // onActivityResult rather than this fragment's; the chosen card comes back through
                // onCardReceived.
                getActivity().startActivityForResult(i, 1234);
                break;
            case R.id.fragment_setting_cb_address_privacy:
            case R.id.fragment_setting_cb_email_privacy:
            case R.id.fragment_setting_cb_phone_privacy:
            case R.id.fragment_setting_cb_searchable:
                // By the time onClick fires the switch has already toggled, so updateUser compares
                // the new state against preferences and sends it.
                updateUser();
                break;
            case R.id.llEnableLocation:
                // Guests get a login-required message and the flow stops before any permission
                // check.
                if (Constants.user == User.GUEST) {
                    CommonUtils.showToastDialog(getActivity().getString(R.string.check_in_login_required_msg), getActivity());
                    break;
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Clears the static selection list shared with FamilyMembersAdapter before a
                    // new check-in flow starts.
                    FamilyMembersAdapter.lsSelectedFmailyMembersId.clear();
                    callGetNearbyPlaces();
                }else {
                    String[] permissionsList = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};

                    Permissions.Options options = new Permissions.Options()
                            .setRationaleDialogTitle("Info")
                            .setSettingsDialogTitle("Warning");
                    // The Permissions library shows the rationale and settings dialogs; a grant
                    // continues the same flow as an existing grant, and a denial shows
                    // NoLocationDialogFragment.
                    Permissions.check(getActivity(), permissionsList, "Please provide location permission.", options, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            FamilyMembersAdapter.lsSelectedFmailyMembersId.clear();
                            callGetNearbyPlaces();
                        }

                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            NoLocationDialogFragment dialog = NoLocationDialogFragment.newInstance();
                            dialog.show(getParentFragmentManager(), "NoLocationDialogFrag");
                        }
                    });
                }
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.showLogoTitle(false);
        parentActivity.showHideToolBar(false);
    }

    /**
     * Builds a full-width, non-cancelable dialog that only its close icon or its button can
     * dismiss. isBluetooth picks whether the button opens location settings or the Bluetooth
     * enable prompt.
     */
    private void openSettingAlert(String msg, boolean isBluetooth) {
        Dialog opensettingDialog;
        opensettingDialog = new Dialog(getContext());
        opensettingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        opensettingDialog.setContentView(R.layout.dialog_show_setting);
        WindowManager.LayoutParams layoutParams = opensettingDialog.getWindow().getAttributes();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        opensettingDialog.getWindow().setAttributes(layoutParams);
        // A fully transparent window background, together with the cleared dim flag, leaves only
        // the layout's own drawing visible over the screen.
        opensettingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        opensettingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        opensettingDialog.setCancelable(false);

        TextViewBold openSettings = opensettingDialog.findViewById(R.id.tv_OpenSettings);
        TextViewRegular tvMessage = opensettingDialog.findViewById(R.id.tvMessage);
        tvMessage.setText(msg);
        ImageView ivClose = opensettingDialog.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opensettingDialog.dismiss();
            }
        });
        openSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBluetooth) {
                    opensettingDialog.dismiss();
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, REQUEST_ENABLE_LOCATION);
                } else {
                    opensettingDialog.dismiss();
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }


            }
        });
        opensettingDialog.show();
    }

    /**
     * Opens a chooser for a mailto draft addressed to the contact address from resources, with a
     * preset subject and empty body. Any exception is printed and swallowed, so the tap then does
     * nothing visible.
     */
    private void openMailComposer() {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", getString(R.string.contact_us_email), null));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_emailAddress));
            intent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(intent, getString(R.string.contact_us_emailAddress)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called by ImagePickerSetting; starting from the fragment routes the camera result back to
     * this fragment's onActivityResult.
     */
    @Override
    public void handleCamera(Intent intent) {
        startActivityForResult(intent, ImagePickerSetting.CAMERA_REQUEST_CODE);
    }

    /**
     * Same as handleCamera, for the gallery request code.
     */
    @Override
    public void handleGallery(Intent intent) {
        startActivityForResult(intent, ImagePickerSetting.GALLERY_REQUEST_CODE);
    }

    /**
     * Ignores the bitmap and previews from the file path, then calls updateUser right away, which
     * uploads because selectedPath is now set. If the names fail validation, a toast shows and
     * nothing is sent.
     */
    @Override
    public void onGetBitmap(Bitmap bitmap, String path) {
        if (!TextUtils.isEmpty(path)) {
            Log.e(TAG, "onGetBitmap: " + path);
            selectedPath = path;
            Picasso.get().load(new File(path)).resize(512, 512).onlyScaleDown().placeholder(R.drawable.ic_account_circle_black).into(profileImageView);
            profileImageView.setVisibility(View.VISIBLE);
            img_pro.setVisibility(View.GONE);
            updateUser();
        }

    }

    /**
     * Works only when preferences allow changing the picture; otherwise it shows a message. A new
     * picker is created on each call, and the chooser opens only once both storage-write and
     * camera permissions are held.
     */
    public void openImagePicker() {
        if (preferences.getUpdateDp()) {
            imagePicker = new ImagePickerSetting(getActivity(), this);
            imagePicker.setOnGetBitmapListener(this);
            int readExternalPermissionCheck = ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cameraPermissionCheck = ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.CAMERA);
            if (readExternalPermissionCheck == PackageManager.PERMISSION_GRANTED && cameraPermissionCheck == PackageManager.PERMISSION_GRANTED) {
                imagePicker.createImageChooser();
            } else {
                // Before Android M permissions are granted at install time, so the chooser opens
                // without asking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The request is made on the activity, so the platform delivers its result to
                    // the activity's onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA}, 789);
                } else {
                    imagePicker.createImageChooser();
                }
            }
        } else {
            CommonUtils.showToastDialog(requireContext().getString(R.string.update_dp_msg), getContext());

        }
    }

    /**
     * Handles request code 789 from openImagePicker; every other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 789: {
                // Both results, storage and camera, must be granted (a cancelled request has
                // none). A grant re-enters openImagePicker, which checks both again before opening.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                } else {
                    CommonUtils.showToastDialog("You are not able to pick photo from gallery", getContext());
                }
            }
            return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCardReceived(CardModel.cards customerSource) {
        Log.e(TAG, "onCardReceived: " + customerSource);
        setPaymentMethod(customerSource);
    }

    /**
     * A card checks the payment box and shows its brand and last four digits separated by a space.
     * Null unchecks the box and clears the text.
     */
    private void setPaymentMethod(CardModel.cards customerSource) {
        if (customerSource != null) {
            paymentCheckBox.setChecked(true);
            paymentDetailsTextView.setText(String.format(Locale.getDefault(), "%s %s", customerSource.getBrand(), customerSource.getLast_4()));
        } else {
            paymentCheckBox.setChecked(false);
            paymentDetailsTextView.setText("");
        }
    }

    /**
     * Fires the card sync request and ignores both the response and any failure.
     */
    private void syncCardDetail() {
        ApiClient.getClient().create(ApiInterface.class).SyncCard().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * First step of the check-in chain. A fix of exactly 0,0 is treated as no location and shows
     * NoLocationDialogFragment; a position with only one zero coordinate still proceeds.
     */
    private void callGetNearbyPlaces() {
        if (RanchLifeApplication.gps.getLatitude() == 0 && RanchLifeApplication.gps.getLongitude() == 0) {
            NoLocationDialogFragment dialog = NoLocationDialogFragment.newInstance();
            dialog.show(getParentFragmentManager(), "NoLocationDialogFrag");
        }else {
            MainActivity parent = (MainActivity) getActivity();
            showLoader(true);
            JsonObject bodyObj = new JsonObject();
            bodyObj.addProperty("lat", String.valueOf(RanchLifeApplication.gps.getLatitude()));
            bodyObj.addProperty("lng", String.valueOf(RanchLifeApplication.gps.getLongitude()));

            // Coordinates are sent as strings built with String.valueOf.
            ApiClient.getClient().create(ApiInterface.class).getNearbyPlacesCheckIn(String.valueOf(RanchLifeApplication.gps.getLatitude()), String.valueOf(RanchLifeApplication.gps.getLongitude())).enqueue(new ApiCallback<CheckinNearyByPlacesModel>((MainActivity) getContext()) {
                @Override
                public void onSuccess(CheckinNearyByPlacesModel placesModel) {
                    showLoader(false);
                    // When success is false nothing is shown; an empty place list shows a toast
                    // and stops the chain.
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
     * Second step: fetches the user's linked family members and carries the places list forward; a
     * false success flag ends the chain silently.
     */
    private void callLinkedUsers(ArrayList<CheckinNearyByPlacesModel.placesList> placesLists) {
        MainActivity parent = (MainActivity) getActivity();
        showLoader(true);

        ApiClient.getClient().create(ApiInterface.class).getLinkedUsers().enqueue(new ApiCallback<LinkedFamilyMembersModel>((MainActivity) getContext()) {
            @Override
            public void onSuccess(LinkedFamilyMembersModel familyMembersModel) {
                showLoader(false);
                if (familyMembersModel.getSuccess()) {

                    callGetConditionalRoles(placesLists, familyMembersModel.getUsersList());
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
     * Final step: once roles load, replaces the full-screen container with CheckInFragment,
     * passing places, members and roles.
     */
    private void callGetConditionalRoles(ArrayList<CheckinNearyByPlacesModel.placesList> placesLists, ArrayList<LinkedFamilyMembersModel.UsersList> usersLists) {
        MainActivity parent = (MainActivity) getActivity();

        showLoader(true);

        ApiClient.getClient().create(ApiInterface.class).getConditionalRoles().enqueue(new ApiCallback<ConditionalRolesResModel>((MainActivity) getContext()) {
            @Override
            public void onSuccess(ConditionalRolesResModel conditionalRolesResModel) {
                showLoader(false);
                if (conditionalRolesResModel.getSuccess()) {
                    CheckInFragment mCheckInFragment = CheckInFragment.newInstance("HOME_CHECKIN", placesLists, usersLists, conditionalRolesResModel.getRolesList());
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // The four animators cover enter, exit, pop-enter and pop-exit, so going back
                    // plays the reverse flip.
                    ft.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                    ft.replace(((MainActivity) getActivity()).getFullContainerId(), mCheckInFragment, mCheckInFragment.getClass().getSimpleName());
                    // The back-stack entry is named after this class, so popping it returns to the
                    // settings screen.
                    ft.addToBackStack(this.getClass().getSimpleName());
                    ft.commit();
                }
            }

            @Override
            public void onFailure(Call<ConditionalRolesResModel> call, Throwable t) {
                showLoader(false);
                super.onFailure(call, t);
            }
        });
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }
}
