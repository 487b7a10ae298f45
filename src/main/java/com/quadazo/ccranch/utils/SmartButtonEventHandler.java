/*
 * Turns a tap on a server-defined smart button into the matching app action. handleEvents compares
 * the button's type string, ignoring case, with the tag constants and then does one of several
 * things: pushes a fragment through the source fragment, replaces the activity's full-screen
 * container, starts an external intent, opens a dialog, or calls the REST API and navigates from
 * the callback. The button model and the tap-guard flags are static, so every handler instance,
 * including the nested one built for dialog buttons, reads and overwrites the same values. File
 * buttons flow through DownloadFile and the onComplete receiver into ShowFile; password-manager
 * URLs go through the save-credentials dialog and onSaveButtonClick before ShowFile.
 */
package com.quadazo.ccranch.utils;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.activity.SignUpFollowActivity;
import com.quadazo.ccranch.adapter.FollowingUsersAdapter;
import com.quadazo.ccranch.adapter.SmartbuttonDialogAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.dialog.SaveCredentialDialogFragment;
import com.quadazo.ccranch.fragment.BaseFragment;
import com.quadazo.ccranch.fragment.CalenderFragmentSingle;
import com.quadazo.ccranch.fragment.ChatFragment;
import com.quadazo.ccranch.fragment.EventDetailFragment;
import com.quadazo.ccranch.fragment.FamilyEventFragment;
import com.quadazo.ccranch.fragment.ImageGalleryFragment;
import com.quadazo.ccranch.fragment.MyRanchLifeFragment;
import com.quadazo.ccranch.fragment.NeighborDetailFragment;
import com.quadazo.ccranch.fragment.NeighbourSmartButtonFragment;
import com.quadazo.ccranch.fragment.PADetailsFragment;
import com.quadazo.ccranch.fragment.PAFragment;
import com.quadazo.ccranch.fragment.PaymentFragment;
import com.quadazo.ccranch.fragment.RecurringDetailFragment;
import com.quadazo.ccranch.fragment.RecurringFragment;
import com.quadazo.ccranch.fragment.RecurringReserveFragment;
import com.quadazo.ccranch.fragment.ZendeskFragment;
import com.quadazo.ccranch.hereandhounds.augmentedreality.AppuntaConstants;
import com.quadazo.ccranch.interfaces.SmartButtonDialogClickHandler;
import com.quadazo.ccranch.model.ChatModel;
import com.quadazo.ccranch.model.CredentialsModel;
import com.quadazo.ccranch.model.DetailViewsModel;
import com.quadazo.ccranch.model.Event;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.model.FollowingUsersResponse;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.Resource;
import com.quadazo.ccranch.model.SingleEventResponse;
import com.quadazo.ccranch.model.SmartButtonClickedModel;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.model.ZendeskActionModel;
import com.quadazo.ccranch.nordic.BLEUtils;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.rest.ResponseModel;
import com.quadazo.ccranch.ui.CustomFonts.TextViewExtraBold;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.alexandroid.utils.toaster.Toaster;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Implements the dialog click handler so that buttons inside the access-code dialog come back into
 * SmartButtonDialogClick. It also implements the save-credentials callback, so the credentials
 * dialog reports its input to onSaveButtonClick.
 */
public class SmartButtonEventHandler implements SmartButtonDialogClickHandler, SaveCredentialDialogFragment.onSaveCredentialsButtonClick {

    /**
     * Starts as the class's simple name, but the constructor always overwrites it with the
     * caller's tag. In the shown code it is used only as the log tag in handleEvents and in the AR
     * countdown.
     */
    private String TAG = SmartButtonEventHandler.class.getSimpleName();
    /**
     * This field is static even though the constructor assigns it, so constructing any new handler
     * replaces the model that pending callbacks of older handlers will read. For example,
     * SmartButtonDialogClick builds a new handler, and from then on an earlier handler's callbacks
     * see the dialog button's model.
     */
    public static SmartButtonModel.SmartButton smartButtonModel;
    private Context mContext;
    private ProgressDialog waitDialog;
    /**
     * Set only in the password-manager branch, from the router passed to handleEvents. While it
     * stays null, onSaveButtonClick stores the credentials locally instead of forwarding them.
     */
    private onRouteToMainFrag mOnRouteToMainFrag;
    /**
     * Only assigned when the context is a MainActivity or DetailActivity, and stays null
     * otherwise. Every ApiCallback and fragment transaction built from this field relies on it
     * being set.
     */
    private FragmentActivity fragmentActivity;

    /**
     * Tracks whether the saved-credentials card is visible inside the ShowFile dialog. The key
     * button flips it, and the close button and a successful credential lookup set it.
     */
    private boolean isBottomSheetShowing = false;
    public BaseFragment sourceFragment;
    /**
     * Created in the password-manager branch, or lazily inside the ShowFile page-finished callback
     * when still null. onSaveButtonClick relies on one of these having run before it saves.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Held as a field so the search dialog's editor-action listener can pass it to the
     * keyboard-closing helper.
     */
    EditText edtSearch;

    /**
     * Shared guard for several branches: place reservation, user listing, parameterised server
     * actions and text message. Each of these runs only while the flag is true and clears it
     * before starting, so a repeated tap is ignored until something sets it back to true.
     */
    public static Boolean isSmartButtonPressed = true;
    /**
     * Cleared just before DownloadFile runs, set back to true at the end of DownloadFile, and set
     * true again when a matching download completes.
     */
    public static Boolean isDownloadButtonPressed = true;
    /**
     * Left null until the first event-reservation tap; the guard treats null the same as true.
     */
    public static Boolean isSmartButtonPressedForEvent;
    /**
     * Works together with adminRequestButtonId: a tap passes the guard when this flag is null or
     * true, or when the tapped button differs from the last one handled.
     */
    public static Boolean isSmartButtonPressedForAdmin;

    /**
     * Action strings that the server-action branch sends to the access-code endpoint instead of
     * the generic action endpoint.
     */
    public static String TAG_SMART_BUTTON = "TAG_SMART_BUTTON";
    public static String TAG_MODELHOME_ACCESSCODE = "model-home:access-code";
    public static String TAG_MODELHOME_LEAVE = "model-home:leave";
    private static final String TAG_PLACE_CHECKINS = "place-checkin";
    /**
     * Type strings for chat, menu and file buttons, compared with getType(). The chat-undo,
     * sign-up and retail values are compared with getAction() in the button-action branch.
     */
    public static String TAG_CHECK_IN = "smart-button:check-in";
    public static String TAG_BUTTON_MENU = "smart-button:menu";
    public static String TAG_BUTTON_ACTION = "smart-button:action";
    public static String TAG_BUTTON_USER_TEXT = "smart-button:user-text";
    public static String TAG_CHAT_UNDO = "chat:undo";
    public static String TAG_BUTTON_FILE_DOWNLOAD = "smart-button:file-download";
    public static String TAG_SIGN_UP_FOLLOW = "signup:tofollow";
    public static String TAG_FOLLOW_RETAIL = "retail:enroll";
    public static String TAG_UNFOLLOW_RETAIL = "retail:enroll:cancel";

    /**
     * Callback handed to handleEvents by callers that want to receive the URL, email and password
     * typed into the save-credentials dialog themselves, instead of having this class store them.
     */
    public interface onRouteToMainFrag {

        public void onRoute(String url, String email, String password);
    }

    /**
     * Stores the context, the fragment that owns the tap and the button model; the model goes into
     * the static field. Every branch that builds an ApiCallback or a fragment transaction needs
     * fragmentActivity set, which happens only for the two activity types checked below.
     */
    public SmartButtonEventHandler(String TAG, Context context, SmartButtonModel.SmartButton smartButtonModel, BaseFragment fragment) {
        this.TAG = TAG;
        this.mContext = context;
        this.smartButtonModel = smartButtonModel;
        this.sourceFragment = fragment;

        if (context instanceof MainActivity) {
            fragmentActivity = (MainActivity) context;
        } else if (context instanceof DetailActivity) {
            fragmentActivity = (DetailActivity) context;

        }
    }

    /**
     * Button type strings compared case-insensitively with getType() in handleEvents; for example
     * a type of "SMART-BUTTON:GALLERY" still matches TAG_GALLERY.
     */
    public static String TAG_PLACE_RESERVATION = "smart-button:place-reservation";
    public static String TAG_EVENT_RESERVATION = "smart-button:event-reservation";
    public static String TAG_EVENT_LISTING = "smart-button:event-listing";
    public static String TAG_USER_LISTING = "smart-button:user-listing";
    public static String TAG_GUEST_EXPERIANCE = "smart-button:guest-experience";
    public static String TAG_GALLERY = "smart-button:gallery";
    public static String TAG_PARK_LISTING = "smart-button:place-listing";
    public static String TAG_CLUBS_AND_GROUPS = "smart-button:clubs-groups";
    public static String TAG_SERVER_ACTION = "smart-button:server-action";
    public static String TAG_ADMIN_REQUEST = "smart-button:admin-request";
    public static String TAG_TEXT_MESSAGE = "smart-button:text-message";
    public static String TAG_PLACE = "smart-button:place";
    public static String TAG_EVENT = "smart-button:event";
    public static String TAG_CALL = "smart-button:phone";
    public static String TAG_EMAIL = "smart-button:email";
    public static String TAG_CLUB = "smart-button:club";
    public static String TAG_AR = "smart-button:augmented-reality";
    public static String TAG_MENU_SET = "smart-button:menu-set";
    public static String TAG_URL = "smart-button:url";
    public static String TAG_URL_PASS_MANAGER = "smart-button:password-manager-url";
    public static String TAG_MENU_SEARCH = "smart-button:search";
    public static String TAG_PAYMENT = "smart-button:payment";
    public static String TAG_FORM_REQUEST = "smart-button:form";
    /**
     * Action strings compared with getAction() when the type is TAG_BUTTON_ACTION; each one calls
     * a method on the source fragment when that fragment has the right class.
     */
    public static String TAG_EVENT_TYPE_RESERVE = "event:reserve";
    public static String TAG_EVENT_TYPE_DETAILS = "place:details";
    public static String TAG_EVENT_TYPE_CALENDER = "event:calendar";
    public static String TAG_EVENT_TYPE_DIRECTION = "event:directions";
    public static String TAG_EVENT_TYPE_ENROLL = "event:enroll";
    public static String TAG_EVENT_TYPE_INTERESTED = "event:interested";
    public static String TAG_EVENT_TYPE_INTERESTED_CANCEL = "event:interested:cancel";
    public static String TAG_EVENT_TYPE_RESERVE_CANCEL = "event:reserve:cancel";
    public static String TAG_PLACE_TYPE_RESERVE_CANCEL = "place:reserve:cancel";
    public static String TAG_PLACE_TYPE_RESERVE = "place:reserve";
    public static String TAG_CLUB_TYPE_ENROLL = "club:enroll";
    public static String TAG_CLUB_TYPE_ENROLL_CANCEL = "club:enroll:cancel";
    public static String TAG_USER_REQUEST_CANCEL = "user-request:cancel";
    /**
     * Guard for the share icon in ShowFile: sharing clears it, and only the dialog's cancel icon
     * sets it back, so each opened dialog shares at most once until it is closed that way.
     */
    public static Boolean isShareSmartButton = true;
    /**
     * Request code passed with the storage-permission request, so that onRequestPermissionsResult
     * can tell that grant apart and restart the download.
     */
    public static int REQUESTCODE_FILEDOWNLOAD = 111;

    /**
     * Id of the last admin-request button handled, where 0 means none yet. It lets a different
     * admin button through even while the admin flag is false.
     */
    public static int adminRequestButtonId = 0;


    /**
     * Central dispatcher. Exactly one branch runs, chosen by the first type constant that matches,
     * and each branch reads the static model. A null model or an empty type returns without doing
     * anything, not even the trailing log. The router is stored only by the password-manager
     * branch.
     */
    public void handleEvents(onRouteToMainFrag router) {

        if (smartButtonModel != null) {
            if (!TextUtils.isEmpty(smartButtonModel.getType())) {

                if (smartButtonModel.getType().equalsIgnoreCase(TAG_PLACE_RESERVATION)) {
                    if (isSmartButtonPressed) {
                        isSmartButtonPressed = false;

                        // Fetches the place by its numeric id before navigating. Integer.parseInt
                        // throws NumberFormatException on a non-numeric place id, before any
                        // request is sent.
                        ApiInterface api = ApiClient.getClient().create(ApiInterface.class);
                        Call<JsonObject> call = api.getSingleParkDetails(Integer.parseInt(smartButtonModel.getPlaceId()));
                        call.enqueue(new ApiCallback<JsonObject>(fragmentActivity) {
                            @Override
                            public void onSuccess(JsonObject response) {
                                JsonObject place = response.getAsJsonObject("place");
                                // Maps the "place" object to an OPA, then builds its open/close
                                // map from the nested "open_periods" object. The closed days
                                // computed from that map are passed to the calendar.
                                final OPA servedPA = new Gson().fromJson(place, OPA.class);
                                hideLgoTitle();
                                servedPA.closeTimeHashMap = CommonUtils.getOpenCloseMap(place.getAsJsonObject("open_periods"));

                                ArrayList<String> daysOff = servedPA.GetCloseDaysList();
                                Fragment calanderFragment = CalenderFragmentSingle.newInstance();
                                Bundle calanderbundle = new Bundle();
                                // The calendar fragment reads these three argument keys, "data",
                                // "id" and "days"; renaming one here means renaming it where it is
                                // read.
                                calanderbundle.putSerializable("data", servedPA);
                                calanderbundle.putString("id", smartButtonModel.getPlaceId() + "");
                                calanderbundle.putSerializable("days", daysOff);
                                calanderFragment.setArguments(calanderbundle);
                                FragmentManager fm = fragmentActivity.getSupportFragmentManager();
                                FragmentTransaction transaction = fm.beginTransaction();
                                transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                                        R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                                // Hides the source fragment and replaces the full-screen container
                                // inside one transaction. Adding it to the back stack lets Back
                                // undo both steps together.
                                transaction.hide(sourceFragment);
                                transaction.replace(fragmentActivity.getFullContainerId(), calanderFragment, calanderFragment.getClass().getSimpleName());
                                // Inside this callback, this is the anonymous ApiCallback, so the
                                // back-stack entry name comes from that class and not from the
                                // handler.
                                transaction.addToBackStack(this.getClass().getSimpleName());
                                transaction.commit();


                            }
                        });
                    }
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_PLACE)) {
                    hideLgoTitle();

                    // Resets the detail-view trail to a single entry for this place, so the
                    // details screen starts a fresh breadcrumb list.
                    PAFragment.lsDetailViewed = new ArrayList<>();
                    DetailViewsModel detailViewsModel = new DetailViewsModel();
                    detailViewsModel.id = Integer.parseInt(smartButtonModel.getPlaceId());
                    detailViewsModel.name = smartButtonModel.getTitle();
                    PAFragment.lsDetailViewed.add(detailViewsModel);

                    final Fragment paDetailFragment = PADetailsFragment.newInstance(Integer.parseInt(smartButtonModel.getPlaceId()), mContext.getResources().getString(R.string.parks_amp_amenities));
                    // Request code 1 for place details; the club branch below uses 2 with the same
                    // fragment type, so the source fragment can tell the two results apart.
                    paDetailFragment.setTargetFragment(sourceFragment, 1);
                    // Posting the push through the source fragment defers it to a later pass of
                    // the fragment's message queue rather than running it during this call.
                    sourceFragment.post(() -> sourceFragment.pushFragment(paDetailFragment));
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_EVENT)) {
                    hideLgoTitle();

                    final Fragment eventDetailFragment = EventDetailFragment.newInstance(smartButtonModel.getEventId());
                    eventDetailFragment.setTargetFragment(sourceFragment, 1);
                    sourceFragment.post(new Runnable() {
                        @Override
                        public void run() {
                            sourceFragment.pushFragment(eventDetailFragment);
                        }
                    });
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_GUEST_EXPERIANCE)) {

                    // Reloads guest-experience events in place when the tap came from that
                    // fragment. Otherwise the context is cast to MainActivity, which assumes this
                    // branch is never reached from a DetailActivity.
                    if (sourceFragment instanceof MyRanchLifeFragment) {
                        ((MyRanchLifeFragment) sourceFragment).getMineEvents(smartButtonModel.getGuestExperianceID());
                    } else {

                        ((MainActivity) mContext).refresh(smartButtonModel.getGuestExperianceID());
                    }
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_USER_LISTING)) {
                    if (isSmartButtonPressed) {
                        hideLgoTitle();
                        isSmartButtonPressed = false;
                        // The role id selects which followed users to fetch; navigation happens in
                        // the callback of getSmartButtonsFollowingUsers.
                        getSmartButtonsFollowingUsers(smartButtonModel.getUser_role_id());
                    }
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_GALLERY)) {
                    hideLgoTitle();

                    final Fragment galleryFragment = ImageGalleryFragment.newInstance(smartButtonModel.getImages(), smartButtonModel.getTitle());
                    galleryFragment.setTargetFragment(sourceFragment, 1);
                    sourceFragment.post(new Runnable() {
                        @Override
                        public void run() {
                            sourceFragment.pushFragment(galleryFragment);
                        }
                    });
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_MENU_SET)) {
                    hideLgoTitle();
                    // When the button already carries a user request, the chat opens directly on
                    // it. Otherwise the request is created on the server first and the chat opens
                    // from the response.
                    if (smartButtonModel.getUserRequest() != null) {
                        final Fragment chatFragment = ChatFragment.newInstance(String.valueOf(smartButtonModel.getUserRequest().getId()), smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), smartButtonModel.getTitle());
                        sourceFragment.post(new Runnable() {
                            @Override
                            public void run() {
                                sourceFragment.pushFragment(chatFragment, true);
                            }
                        });
                    } else {
                        showProgressIndicator();
                        ApiInterface apiService =
                                ApiClient.getClient().create(ApiInterface.class);
                        JsonObject jsonObject = new JsonObject();
                        // The server creates or finds the user request keyed only by this smart
                        // button id.
                        jsonObject.addProperty("smart_button_id", smartButtonModel.getId());

                        Call<ChatModel> callTriggerSmartButton = apiService.doUserRequests(jsonObject);
                        callTriggerSmartButton.enqueue(new ApiCallback<ChatModel>(fragmentActivity) {
                            @Override
                            public void onSuccess(ChatModel chatModel) {
                                if (chatModel != null) {
                                    if (chatModel.getUserRequest().getId() != null) {
                                        // must_reload selects the ChatFragment overload with the
                                        // extra true argument. In this path the chat title comes
                                        // from the server's user button, not from the tapped
                                        // button's title.
                                        final Fragment chatFragment = chatModel.getMust_reload() ? ChatFragment.newInstance(String.valueOf(chatModel.getUserRequest().getId()), true, smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), chatModel.getUserRequest().getUserButton().getTitle()) : ChatFragment.newInstance(String.valueOf(chatModel.getUserRequest().getId()), smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), chatModel.getUserRequest().getUserButton().getTitle());
                                        sourceFragment.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sourceFragment.pushFragment(chatFragment, true);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_AR)) {
                    // AR start depends on GPS accuracy; see startAR for the polling countdown used
                    // while the fix is poor.
                    startAR();
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_MENU_SEARCH)) {
                    hideLgoTitle();
                    if (smartButtonModel.getUserRequest() != null) {
                        final Fragment chatFragment = ChatFragment.newInstance(String.valueOf(smartButtonModel.getUserRequest().getId()), smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), smartButtonModel.getTitle());
                        sourceFragment.post(new Runnable() {
                            @Override
                            public void run() {
                                sourceFragment.pushFragment(chatFragment, true);

                            }
                        });
                    } else {
                        showProgressIndicator();
                        ApiInterface apiService =
                                ApiClient.getClient().create(ApiInterface.class);
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("smart_button_id", smartButtonModel.getId());

                        Call<ChatModel> callTriggerSmartButton = apiService.doUserRequests(jsonObject);
                        callTriggerSmartButton.enqueue(new ApiCallback<ChatModel>(fragmentActivity) {
                            @Override
                            public void onSuccess(ChatModel chatModel) {
                                if (chatModel != null) {
                                    if (chatModel.getUserRequest().getId() != null) {

                                        final Fragment chatFragment = chatModel.getMust_reload() ? ChatFragment.newInstance(String.valueOf(chatModel.getUserRequest().getId()), true, smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), chatModel.getUserRequest().getUserButton().getTitle()) : ChatFragment.newInstance(String.valueOf(chatModel.getUserRequest().getId()), smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), chatModel.getUserRequest().getUserButton().getTitle());
                                        sourceFragment.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sourceFragment.pushFragment(chatFragment, true);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }

                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_CLUB)) {
                    hideLgoTitle();

                    DetailViewsModel detailViewsModel = new DetailViewsModel();
                    detailViewsModel.id = Integer.parseInt(smartButtonModel.getPlaceId());
                    detailViewsModel.name = smartButtonModel.getTitle();
                    // Appends to the existing detail-view trail without resetting it, unlike the
                    // TAG_PLACE branch. The entry id comes from the place id, while the fragment
                    // below opens the club id.
                    PAFragment.lsDetailViewed.add(detailViewsModel);

                    final Fragment paDetailFragment = PADetailsFragment.newInstance(Integer.parseInt(smartButtonModel.getClubId()), mContext.getResources().getString(R.string.clubs));
                    paDetailFragment.setTargetFragment(sourceFragment, 2);
                    sourceFragment.post(() -> sourceFragment.pushFragment(paDetailFragment));
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_PARK_LISTING)) {
                    hideLgoTitle();

                    // Only positive ids are recorded as the clicked smart button, so the list
                    // screen can label its origin; with an id of 0 the list is left as it was.
                    if (smartButtonModel.getId() > 0) {
                        PAFragment.lsSmartButtonClicked = new ArrayList<>();

                        SmartButtonClickedModel smartButtonClickedModel = new SmartButtonClickedModel();
                        smartButtonClickedModel.smartButtonId = smartButtonModel.getId();
                        smartButtonClickedModel.smartButtonName = smartButtonModel.getTitle();
                        PAFragment.lsSmartButtonClicked.add(smartButtonClickedModel);
                    }

                    final Fragment paFrag = PAFragment.newInstance(mContext.getString(R.string.parks_amp_amenities), true, String.valueOf(smartButtonModel.getId()), smartButtonModel.getTitle());
                    sourceFragment.post(() -> sourceFragment.pushFragment(paFrag));
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_SERVER_ACTION)) {
                    // Clears the clicked-button trail before any server action.
                    PAFragment.lsSmartButtonClicked = new ArrayList<>();
                    if (smartButtonModel.getParams() != null) {
                        // The three access-code actions post the button's params to the action
                        // path and show the returned hint in openAccessCodeDialog. Every other
                        // action with params goes to the generic action endpoint.
                        if (smartButtonModel.getAction().equalsIgnoreCase(TAG_MODELHOME_ACCESSCODE) || smartButtonModel.getAction().equalsIgnoreCase(TAG_MODELHOME_LEAVE) || smartButtonModel.getAction().equalsIgnoreCase(TAG_PLACE_CHECKINS)) {
                            showProgressIndicator();
                            ApiInterface apiService =
                                    ApiClient.getClient().create(ApiInterface.class);
                            Gson gson = new Gson();
                            // Serialising the params and parsing them back gives a JsonObject
                            // whatever concrete type getParams returns, which is what the API
                            // method accepts.
                            JsonObject jsonObject = gson.fromJson(gson.toJson(smartButtonModel.getParams()), JsonObject.class);

                            Call<SmartButtonModel.Hint> callTriggerSmartButton = apiService.postAccessCodeParams(smartButtonModel.getAction(), jsonObject);
                            callTriggerSmartButton.enqueue(new ApiCallback<SmartButtonModel.Hint>(fragmentActivity) {
                                @Override
                                public void onSuccess(SmartButtonModel.Hint accessCodeModel) {
                                    if (accessCodeModel != null) {
                                        openAccessCodeDialog(accessCodeModel);
                                    }
                                }
                            });

                        } else {
                            // Only the generic action path is guarded by isSmartButtonPressed; the
                            // access-code path above can be triggered on every tap.
                            if (isSmartButtonPressed) {
                                isSmartButtonPressed = false;
                                showProgressIndicator();
                                ApiInterface apiService =
                                        ApiClient.getClient().create(ApiInterface.class);
                                Gson gson = new Gson();
                                JsonObject jsonObject = gson.fromJson(gson.toJson(smartButtonModel.getParams()), JsonObject.class);

                                Call<ZendeskActionModel> callTriggerSmartButton = apiService.postZendeskWithParams(smartButtonModel.getAction(), jsonObject);
                                callTriggerSmartButton.enqueue(new ApiCallback<ZendeskActionModel>(fragmentActivity) {
                                    @Override
                                    public void onSuccess(ZendeskActionModel chatModel) {
                                        if (chatModel != null) {
                                            // The response is handed to DetailActivity as an extra
                                            // together with the button's display flags.
                                            // DetailActivity chooses its screen from the "type"
                                            // extra.
                                            Intent intent = new Intent(mContext, DetailActivity.class);
                                            intent.putExtra("type", "zendesk_search");
                                            intent.putExtra("chatModel", chatModel);
                                            intent.putExtra("modelType", smartButtonModel.getType());
                                            intent.putExtra("respondable", smartButtonModel.isRespondable());
                                            intent.putExtra("showBack", smartButtonModel.isShow_back());
                                            intent.putExtra("title", smartButtonModel.getTitle());
                                            mContext.startActivity(intent);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        showProgressIndicator();
                        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
                        // Without params, the action name alone is posted and the response opens a
                        // fragment pushed on the current screen rather than a new activity.
                        Call<ZendeskActionModel> callTriggerSmartButton = apiService.postZendesk(smartButtonModel.getAction());
                        callTriggerSmartButton.enqueue(new ApiCallback<ZendeskActionModel>(fragmentActivity) {
                            @Override
                            public void onSuccess(ZendeskActionModel chatModel) {
                                if (chatModel != null) {
                                    final Fragment zendeskFragment = ZendeskFragment.newInstance(chatModel, smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), smartButtonModel.getTitle());
                                    sourceFragment.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sourceFragment.pushFragment(zendeskFragment, true);

                                        }
                                    });
                                }
                            }
                        });
                    }

                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_CALL)) {

                    // ACTION_DIAL only pre-fills the dialer, so no call permission is involved.
                    // The user still has to press call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + smartButtonModel.getPhone()));
                    mContext.startActivity(intent);

                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_EMAIL)) {

                    Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                    // Both the address and the subject are URI-encoded, so a title such as "Pool &
                    // Spa" cannot break the mailto query. The SENDTO action with a mailto URI
                    // limits the chooser to apps that handle mailto links.
                    intent.setData(Uri.parse("mailto:" + Uri.encode(smartButtonModel.getEmail()) + "?subject=" + Uri.encode(smartButtonModel.getTitle())));
                    mContext.startActivity(Intent.createChooser(intent, smartButtonModel.getTitle()));

                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_URL)) {
                    ShowFile(smartButtonModel.getUrl(), false);
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_URL_PASS_MANAGER)) {
                    mDbHelper = new DatabaseHelper(mContext);
                    // A URL that already has stored credentials opens straight away, with the key
                    // button enabled. Otherwise the user is first asked for credentials.
                    boolean isExists = mDbHelper.checkIfAlreadyExists(smartButtonModel.getUrl());
                    if (isExists) {
                        ShowFile(smartButtonModel.getUrl(), true);
                    } else {
                        // The router is remembered so that onSaveButtonClick can forward the
                        // entered values; with a null router the values are saved locally instead.
                        mOnRouteToMainFrag = router;
                        SaveCredentialDialogFragment.newInstance(smartButtonModel.getUrl(), this)
                                .show(fragmentActivity.getSupportFragmentManager(), "CredentialsDialogFrag");

                    }

                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_TEXT_MESSAGE)) {
                    if (isSmartButtonPressed) {
                        isSmartButtonPressed = false;
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        smsIntent.setData(Uri.parse("sms:" + smartButtonModel.getPhone()));
                        // Opens the messaging app addressed to the button's phone number with an
                        // empty message body.
                        smsIntent.putExtra("sms_body", "");
                        mContext.startActivity(smsIntent);
                    }
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_PAYMENT)) {
                    PaymentFragment paymentFragment = PaymentFragment.newInstance();

                    Log.e("amountStore", smartButtonModel.getAmount());
                    // The amount string must be a whole number: "1500" becomes 1500L, while a
                    // value such as "15.00" makes Long.parseLong throw before the sheet is shown.
                    paymentFragment.setAmount(Long.parseLong(String.valueOf(smartButtonModel.getAmount())));
                    paymentFragment.setSmartbuttondialog(true);
                    // Payment is posted only when the user confirms in the sheet, and it sends
                    // only the smart button id.
                    paymentFragment.setOnReserveClick(new PaymentFragment.OnReserveClick() {
                        @Override
                        public void onClick() {

                            payWithSmartbutton(String.valueOf(smartButtonModel.getId()));
                        }
                    });
                    if (mContext instanceof MainActivity)
                        paymentFragment.show(fragmentActivity.getSupportFragmentManager(), paymentFragment.getClass().getSimpleName());
                    else if (mContext instanceof DetailActivity)
                        paymentFragment.show(((DetailActivity) mContext).getSupportFragmentManager(), paymentFragment.getClass().getSimpleName());
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_EVENT_RESERVATION)) {
                    // A null flag counts as unpressed, so the very first event-reservation tap
                    // always passes.
                    if (isSmartButtonPressedForEvent == null || isSmartButtonPressedForEvent) {
                        isSmartButtonPressedForEvent = false;
                        showProgressIndicator();

                        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
                        Call<SingleEventResponse> call = apiService.getSingleEventDetails(smartButtonModel.getEventId());
                        call.enqueue(new ApiCallback<SingleEventResponse>(fragmentActivity) {
                            @Override
                            public void onSuccess(SingleEventResponse singleEventResponse) {
                                if (singleEventResponse != null) {
                                    if (singleEventResponse.events != null) {
                                        final Event event = singleEventResponse.events;
                                        // Moves icon resources into iconPath. Each outer pass
                                        // removes the first remaining "icon" entry and breaks, and
                                        // the outer bound shrinks as items go. For example, three
                                        // resources with two icons lose both icons in the first
                                        // two passes, and iconPath ends up as the second icon's
                                        // file.
                                        for (int i = 0; i < event.resources.size(); i++) {
                                            for (int j = 0; j < event.resources.size(); j++) {
                                                Resource res = event.resources.get(j);
                                                if (res.cateogry.equalsIgnoreCase("icon")) {
                                                    event.iconPath = res.file;
                                                    event.resources.remove(res);
                                                    break;
                                                }
                                            }
                                        }
                                        // With an occurrence id, the reservation screen opens
                                        // directly for that occurrence: the family screen when the
                                        // category is "family", and the recurring one otherwise.
                                        if (!TextUtils.isEmpty(smartButtonModel.getOccurrenceId())) {
                                            hideLgoTitle();
                                            BaseFragment reserveFrag = null;
                                            if (event.category != null && event.category.equalsIgnoreCase("family")) {
                                                reserveFrag = (FamilyEventFragment.newInstance(smartButtonModel.getOccurrenceId(), event, mContext));
                                            } else {
                                                reserveFrag = (RecurringReserveFragment.newInstance(smartButtonModel.getOccurrenceId(), "", smartButtonModel.getEventId(), event));
                                            }
                                            // Hides the main activity's static login layout before
                                            // the reservation screen covers the container.
                                            MainActivity.lay_login.setVisibility(View.GONE);
                                            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                                            transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                                                    R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                                            transaction.replace(fragmentActivity.getFullContainerId(), reserveFrag, reserveFrag.getClass().getSimpleName());
                                            transaction.addToBackStack(this.getClass().getSimpleName());
                                            transaction.commit();
                                        } else {

                                            // Without an occurrence id, the source fragment
                                            // decides. Detail screens run their own reserve logic,
                                            // while the ranch-life and chat screens use this
                                            // class's reserveEvent. Any other source fragment does
                                            // nothing.
                                            if (sourceFragment instanceof EventDetailFragment) {
                                                ((EventDetailFragment) sourceFragment).reserveEvent();
                                            } else if (sourceFragment instanceof MyRanchLifeFragment) {
                                                reserveEvent(event);
                                            } else if (sourceFragment instanceof ChatFragment) {
                                                reserveEvent(event);
                                            } else if (sourceFragment instanceof RecurringDetailFragment) {
                                                ((RecurringDetailFragment) sourceFragment).reserveEvent();
                                            }

                                        }
                                    }
                                }
                            }
                        });

                    }
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_EVENT_LISTING)) {
                    hideLgoTitle();

                    final Fragment recurringFragment = RecurringFragment.newInstance(mContext.getString(R.string.str_type_event_list), smartButtonModel);
                    sourceFragment.post(new Runnable() {
                        @Override
                        public void run() {
                            sourceFragment.pushFragment(recurringFragment);
                        }
                    });
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_CLUBS_AND_GROUPS)) {
                    final Fragment clubFrag = PAFragment.newInstance(mContext.getString(R.string.clubs_joined), true, String.valueOf(smartButtonModel.getId()), smartButtonModel.getTitle());
                    sourceFragment.post(() -> sourceFragment.pushFragment(clubFrag));
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_ADMIN_REQUEST)) {
                    // Lets the tap through when the flag is unset or true, when no admin button
                    // was handled yet, or when this is a different button. For example, tapping
                    // button 42 records 42 and clears the flag, a second tap on 42 is ignored, and
                    // a tap on 7 goes through.
                    if (isSmartButtonPressedForAdmin == null || isSmartButtonPressedForAdmin || adminRequestButtonId == 0 || adminRequestButtonId != smartButtonModel.getId()) {
                        isSmartButtonPressedForAdmin = false;
                        adminRequestButtonId = smartButtonModel.getId();

                        hideLgoTitle();
                        if (smartButtonModel.getUserRequest() != null) {
                            final ChatFragment chatFragment = ChatFragment.newInstance(String.valueOf(smartButtonModel.getUserRequest().getId()), smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), smartButtonModel.getTitle());
                            // Inside DetailActivity the chat replaces the current fragment. From
                            // any other activity a new DetailActivity is started with the chat
                            // data as extras.
                            if (mContext instanceof DetailActivity) {
                                ((DetailActivity) mContext).replaceFragments(chatFragment, true, false);
                            } else {
                                Intent intent = new Intent(mContext, DetailActivity.class);
                                intent.putExtra("type", "chat");
                                intent.putExtra("id", String.valueOf(smartButtonModel.getUserRequest().getId()));
                                intent.putExtra("modelType", smartButtonModel.getType());
                                intent.putExtra("respondable", smartButtonModel.isRespondable());
                                intent.putExtra("showBack", smartButtonModel.isShow_back());
                                intent.putExtra("title", smartButtonModel.getTitle());
                                mContext.startActivity(intent);
                            }
                        } else {
                            showProgressIndicator();

                            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("smart_button_id", smartButtonModel.getId());

                            Call<ChatModel> callTriggerSmartButton = apiService.doUserRequests(jsonObject);
                            callTriggerSmartButton.enqueue(new ApiCallback<ChatModel>(fragmentActivity) {
                                @Override
                                public void onSuccess(ChatModel chatModel) {
                                    if (chatModel != null) {
                                        if (chatModel.getUserRequest().getId() != null) {
                                            final ChatFragment chatFragment = chatModel.getMust_reload() ? ChatFragment.newInstance(String.valueOf(chatModel.getUserRequest().getId()), true, smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), chatModel.getUserRequest().getUserButton().getTitle()) : ChatFragment.newInstance(String.valueOf(chatModel.getUserRequest().getId()), smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), chatModel.getUserRequest().getUserButton().getTitle());
                                            if (mContext instanceof DetailActivity) {
                                                ((DetailActivity) mContext).replaceFragments(chatFragment, true, false);
                                            } else {
                                                // When the server asks for a reload, the activity is
                                                // started with the reload type and an "isReload"
                                                // extra; otherwise the plain chat type is used.
                                                if (chatModel.getMust_reload()) {
                                                    Intent intent = new Intent(mContext, DetailActivity.class);
                                                    intent.putExtra("type", "chatWithReload");
                                                    intent.putExtra("id", String.valueOf(chatModel.getUserRequest().getId()));
                                                    intent.putExtra("isReload", true);
                                                    intent.putExtra("modelType", smartButtonModel.getType());
                                                    intent.putExtra("respondable", smartButtonModel.isRespondable());
                                                    intent.putExtra("showBack", smartButtonModel.isShow_back());
                                                    intent.putExtra("title", smartButtonModel.getTitle());
                                                    mContext.startActivity(intent);
                                                } else {
                                                    Intent intent = new Intent(mContext, DetailActivity.class);
                                                    intent.putExtra("type", "chat");
                                                    intent.putExtra("id", String.valueOf(chatModel.getUserRequest().getId()));
                                                    intent.putExtra("modelType", smartButtonModel.getType());
                                                    intent.putExtra("respondable", smartButtonModel.isRespondable());
                                                    intent.putExtra("showBack", smartButtonModel.isShow_back());
                                                    intent.putExtra("title", smartButtonModel.getTitle());
                                                    mContext.startActivity(intent);
                                                }
                                            }


                                        }
                                    }
                                }
                            });
                        }
                    }
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_FORM_REQUEST)) {
                    hideLgoTitle();
                    if (smartButtonModel.getUserRequest() != null) {
                        final Fragment chatFragment = ChatFragment.newInstance(String.valueOf(smartButtonModel.getUserRequest().getId()), smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), smartButtonModel.getTitle());
                        sourceFragment.post(new Runnable() {
                            @Override
                            public void run() {
                                sourceFragment.pushFragment(chatFragment, true);
                            }
                        });
                    } else {
                        showProgressIndicator();
                        ApiInterface apiService =
                                ApiClient.getClient().create(ApiInterface.class);
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("smart_button_id", smartButtonModel.getId());

                        Call<ChatModel> callTriggerSmartButton = apiService.doUserRequests(jsonObject);
                        callTriggerSmartButton.enqueue(new ApiCallback<ChatModel>(fragmentActivity) {
                            @Override
                            public void onSuccess(ChatModel chatModel) {
                                if (chatModel != null) {
                                    if (chatModel.getUserRequest().getId() != null) {

                                        final Fragment chatFragment = chatModel.getMust_reload() ? ChatFragment.newInstance(String.valueOf(chatModel.getUserRequest().getId()), true, smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), chatModel.getUserRequest().getUserButton().getTitle()) : ChatFragment.newInstance(String.valueOf(chatModel.getUserRequest().getId()), smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), chatModel.getUserRequest().getUserButton().getTitle());
                                        sourceFragment.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sourceFragment.pushFragment(chatFragment, true);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }

                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_BUTTON_MENU)) {
                    hideLgoTitle();
                    // Opens a chat without a request id, passing the whole button model so the
                    // chat can show its menu locally.
                    final Fragment chatFragment = ChatFragment.newInstance("", smartButtonModel, smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), smartButtonModel.getTitle());
                    sourceFragment.post(new Runnable() {
                        @Override
                        public void run() {
                            sourceFragment.pushFragment(chatFragment);
                        }
                    });
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_BUTTON_ACTION)) {
                    hideLgoTitle();
                    // An empty action does nothing. Reserve and reserve-cancel both call the same
                    // reserveEvent method on the detail fragment.
                    if (!TextUtils.isEmpty(smartButtonModel.getAction())) {

                        if (smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_RESERVE)) {

                            if (sourceFragment instanceof EventDetailFragment) {
                                ((EventDetailFragment) sourceFragment).reserveEvent();

                            } else if (sourceFragment instanceof RecurringDetailFragment) {
                                ((RecurringDetailFragment) sourceFragment).reserveEvent();
                            }
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_CHAT_UNDO)) {

                            showProgressIndicator();
                            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
                            // The chat to undo is taken from ChatFragment's static user id, so
                            // this assumes a chat screen set it. On success the source fragment is
                            // cast to ChatFragment and reloaded.
                            Call<ResponseModel> call = apiService.undoChat(ChatFragment.userid);
                            call.enqueue(new ApiCallback<ResponseModel>(fragmentActivity) {
                                @Override
                                public void onSuccess(ResponseModel response) {
                                    if (response != null && response.getSuccess()) {
                                        ((ChatFragment) sourceFragment).retrieveData(true);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseModel> call, Throwable t) {
                                    super.onFailure(call, t);
                                }
                            });
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_RESERVE_CANCEL)) {
                            if (sourceFragment instanceof EventDetailFragment) {
                                ((EventDetailFragment) sourceFragment).reserveEvent();

                            } else if (sourceFragment instanceof RecurringDetailFragment) {
                                ((RecurringDetailFragment) sourceFragment).reserveEvent();
                            }
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_ENROLL)) {
                            if (sourceFragment instanceof RecurringDetailFragment) {
                                ((RecurringDetailFragment) sourceFragment).subscribeCall(TAG_EVENT_TYPE_ENROLL);
                            }

                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_INTERESTED)) {
                            if (sourceFragment instanceof RecurringDetailFragment) {
                                ((RecurringDetailFragment) sourceFragment).subscribeCall(TAG_EVENT_TYPE_INTERESTED);
                            }
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_INTERESTED_CANCEL)) {
                            if (sourceFragment instanceof RecurringDetailFragment) {
                                ((RecurringDetailFragment) sourceFragment).subscribeCall(TAG_EVENT_TYPE_INTERESTED_CANCEL);
                            }
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_DIRECTION)) {

                            if (sourceFragment instanceof EventDetailFragment) {
                                ((EventDetailFragment) sourceFragment).openGoogleMap();

                            } else if (sourceFragment instanceof RecurringDetailFragment) {
                                ((RecurringDetailFragment) sourceFragment).openGoogleMap();
                            } else if (sourceFragment instanceof PADetailsFragment) {
                                ((PADetailsFragment) sourceFragment).openGoogleMap();
                            }
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_EVENT_TYPE_CALENDER)) {
                            if (sourceFragment instanceof EventDetailFragment) {
                                ((EventDetailFragment) sourceFragment).putInCalendar();

                            } else if (sourceFragment instanceof RecurringDetailFragment) {
                                ((RecurringDetailFragment) sourceFragment).putInCalendar();
                            }
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_PLACE_TYPE_RESERVE)) {
                            if (sourceFragment instanceof PADetailsFragment) {
                                ((PADetailsFragment) sourceFragment).reservePA();
                            }
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_PLACE_TYPE_RESERVE_CANCEL)) {
                            if (sourceFragment instanceof PADetailsFragment) {
                                ((PADetailsFragment) sourceFragment).reservePA();
                            }
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_CLUB_TYPE_ENROLL)) {
                            if (sourceFragment instanceof PADetailsFragment) {
                                ((PADetailsFragment) sourceFragment).enrollClub();
                            }
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_CLUB_TYPE_ENROLL_CANCEL)) {
                            if (sourceFragment instanceof PADetailsFragment) {
                                ((PADetailsFragment) sourceFragment).cancelEnrollClub();
                            }
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_USER_REQUEST_CANCEL)) {
                            // Only submittable buttons update the user request. The chat is
                            // reloaded only when the response sets must_reload, using the overload
                            // without arguments.
                            if (smartButtonModel.isSubmittable()) {
                                ApiInterface apiService =
                                        ApiClient.getClient().create(ApiInterface.class);
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("smart_button_id", smartButtonModel.getId());

                                Call<ChatModel> callTriggerSmartButton = apiService.putUserRequests(ChatFragment.userid, jsonObject);
                                callTriggerSmartButton.enqueue(new ApiCallback<ChatModel>(fragmentActivity) {
                                    @Override
                                    public void onSuccess(ChatModel chatModel) {
                                        if (chatModel != null) {
                                            if (chatModel.getMust_reload()) {
                                                ((ChatFragment) sourceFragment).retrieveData();
                                            }
                                        }
                                    }
                                });
                            }
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_SIGN_UP_FOLLOW)) {
                            Intent intent = new Intent(mContext, SignUpFollowActivity.class);
                            // The club id is passed as the retail id extra.
                            intent.putExtra("retail_Id", smartButtonModel.getClubId());
                            mContext.startActivity(intent);
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_FOLLOW_RETAIL)) {
                            ((PADetailsFragment) sourceFragment).enrollRetails();
                        } else if (smartButtonModel.getAction().equalsIgnoreCase(TAG_UNFOLLOW_RETAIL)) {
                            ((PADetailsFragment) sourceFragment).cancelEnrollRetails();
                        }
                    }
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_BUTTON_USER_TEXT)) {
                    // Same update as the cancel action above, but on must_reload the chat reloads
                    // through the overload that takes true.
                    if (smartButtonModel.isSubmittable()) {
                        ApiInterface apiService =
                                ApiClient.getClient().create(ApiInterface.class);
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("smart_button_id", smartButtonModel.getId());

                        Call<ChatModel> callTriggerSmartButton = apiService.putUserRequests(ChatFragment.userid, jsonObject);
                        callTriggerSmartButton.enqueue(new ApiCallback<ChatModel>(fragmentActivity) {
                            @Override
                            public void onSuccess(ChatModel chatModel) {
                                if (chatModel != null) {
                                    if (chatModel.getMust_reload()) {
                                        ((ChatFragment) sourceFragment).retrieveData(true);

                                    }
                                }
                            }
                        });
                    }
                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_BUTTON_FILE_DOWNLOAD)) {
                    // Clears the download guard before starting; DownloadFile sets it true again
                    // when it returns.
                    if (isDownloadButtonPressed) {
                        isDownloadButtonPressed = false;
                        DownloadFile();
                    }
                }
                // Logged after whichever branch ran, and also when no type matched.
                Log.i(TAG, "handleEvents: " + smartButtonModel.getTitle() + " = " + smartButtonModel.getType());
            }
        }
    }

    /**
     * Creates the progress dialog once and reuses it. Repeated calls while it is showing do
     * nothing, so the countdown can call this on every tick.
     */
    public void showWaitDialog() {
        if (waitDialog != null) {
            if (!waitDialog.isShowing())
                waitDialog.show();
        } else {
            waitDialog = new ProgressDialog(mContext);
            waitDialog.setMessage("Waiting on location data from your device.");
            waitDialog.show();
        }
    }

    /**
     * Any exception from dismissing is printed and swallowed, so callers such as the countdown's
     * onFinish never fail here.
     */
    public void dismissWaitDialog() {
        try {
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Countdown used by startAR. It is created at most once per handler and never reset to null,
     * so later calls with a poor fix do not start a new countdown.
     */
    private CountDownTimer timer = null;

    /**
     * Accepts a fix whose accuracy is above 0 and below 100. For example, 35.0 launches AR at
     * once, while 0.0 (no fix) or 150.0 starts a 30 second countdown that re-checks every second.
     * On success, the button's radius becomes the AR maximum distance before MainActivity starts
     * the view.
     */
    private void startAR() {

        if (RanchLifeApplication.gps.getAccuracy() > 0.0 && RanchLifeApplication.gps.getAccuracy() < 100.0) {
            dismissWaitDialog();
            if (timer != null)
                timer.cancel();
            AppuntaConstants.MAX_DISTANCE = smartButtonModel.getRadius();
            ((MainActivity) mContext).startAugmentedReality();
        } else {
            if (timer == null) {
                timer = new CountDownTimer(30000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        showWaitDialog();
                        // Each tick calls startAR again. Once accuracy is good, that call
                        // dismisses the wait dialog and cancels this timer.
                        startAR();

                        // Integer division makes this true on the tick whose remaining time lies
                        // between 20000 and 20999 ms, roughly ten seconds in, so the accuracy hint
                        // is shown once.
                        if (millisUntilFinished / 1000 == 20) {
                            Toast.makeText(mContext, "" + mContext.getResources().getString(R.string.accuracy_message), Toast.LENGTH_LONG).show();
                        }

                    }

                    public void onFinish() {
                        Log.e(TAG, "onFinish: Finishes");
                        dismissWaitDialog();
                    }
                }.start();
            }
        }
    }

    /**
     * Posts the smart button id to the payment endpoint and reads the raw body. A payment.status
     * of "succeeded" (any case) shows success; any other status shows failure. Parse or read
     * errors are only printed, so no message appears.
     */
    private void payWithSmartbutton(String smartButtonId) {
        FragmentActivity activity;

        if (mContext instanceof MainActivity)
            activity = (MainActivity) mContext;
        else
            activity = (DetailActivity) mContext;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("smart_button_id", smartButtonId);
        Call<ResponseBody> call = ApiClient.getClient().create(ApiInterface.class).performPayment(jsonObject);
        call.enqueue(new ApiCallback<ResponseBody>(activity) {
            @Override
            public void onSuccess(ResponseBody response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.string());
                    jsonObject = jsonObject.getJSONObject("payment");
                    if (jsonObject.getString("status").equalsIgnoreCase("succeeded")) {
                        CommonUtils.showSuccessToastDialog("Payment successful", mContext);
                    } else {
                        CommonUtils.showCancelToastDialog("Payment is failure", mContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Chooses between opening a web page, reserving, claiming an offer and cancelling. An event
     * with a browser URL that is not a reservation event opens the browser and stops there. Null
     * counts default to 0.
     */
    private void reserveEvent(final Event event) {
        if (event.id != null) {
            String browserUrl = event.browserUrl;
            boolean isReservationEvent = event.isReservation;

            int maxReservation = 0;
            if (event.maxReservation != null)
                maxReservation = event.maxReservation;
            int currentReservation = 0;
            if (event.currentReservation != null)
                currentReservation = event.currentReservation;
            int reservationsLeft;
            if (event.reservationsLeft != null)
                reservationsLeft = event.reservationsLeft;
            if (!TextUtils.isEmpty(browserUrl) && !isReservationEvent) {
                String webpageUrl = browserUrl;
                if (!webpageUrl.contains("http")) {
                    webpageUrl = "http://" + webpageUrl;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webpageUrl));
                mContext.startActivity(intent);
                return;
            }

            // The full-house check applies only when both counts are non-zero. For example, max 10
            // and current 10 gives 0, which is below 1, so the reservation screen opens; max 0
            // skips the check.
            if ((maxReservation != 0 && currentReservation != 0) && (maxReservation - currentReservation) < 1) {
                reserve(event);
            } else {
                // Only an offer whose relationship exists and is explicitly neither claimed nor
                // reserved is claimed; any other offer falls through to the payment and
                // reservation checks.
                if (event.category.equalsIgnoreCase("offer") && event.relationship != null && event.relationship.isClaimed != null && !event.relationship.isClaimed && event.relationship.getIsReserved() != null && !event.relationship.getIsReserved()) {
                    claimOffer(event);
                } else {
                    boolean isPayment = false;
                    boolean isPayed = false;
                    if (event.isPayment != null)
                        isPayment = event.isPayment;
                    if (event.relationship != null && event.relationship.isPaid != null)
                        isPayed = event.relationship.isPaid;
                    // A paid event with a non-zero amount that is not yet paid always goes to the
                    // reservation screen. Otherwise an existing reservation is cancelled and a
                    // missing one is made.
                    if (isPayment && event.amount != 0 && !isPayed) {
                        reserve(event);
                    } else {
                        if (event.relationship != null && event.relationship.getIsReserved()) {
                            cancel(event);
                        } else {
                            reserve(event);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels by event id. On success the returned event decides which confirmation text is shown;
     * on failure the shared handling runs first, then a long toast asks the user to retry.
     */
    private void cancel(Event event) {
        FragmentActivity activity;

        if (mContext instanceof MainActivity)
            activity = (MainActivity) mContext;
        else
            activity = (DetailActivity) mContext;
        final FragmentActivity parentActivity = activity;
        Call<SingleEventResponse> call = ApiClient.getClient().create(ApiInterface.class).cancelEvent(String.valueOf(event.id));
        call.enqueue(new ApiCallback<SingleEventResponse>(activity) {
            @Override
            public void onSuccess(SingleEventResponse response) {
                if (response.events != null) {
                    Event eventResponse = response.events;
                    showConfirmationMessage(eventResponse);
                }
            }

            @Override
            public void onFailure(Call<SingleEventResponse> responseCall, Throwable t) {
                super.onFailure(responseCall, t);
                Toaster.showToast(parentActivity, "Your reservation has not been confirmed. Please try again or contact help@support.example for further information.", 500, 5000);
            }
        });
    }

    /**
     * Fetches the users for the role and drops the current user by comparing ids. It then replaces
     * the full-screen container with the neighbour list, using flip animations and a back-stack
     * entry.
     */
    private void getSmartButtonsFollowingUsers(String userRoleId) {
        FragmentActivity activity;
        if (mContext instanceof MainActivity)
            activity = (MainActivity) mContext;
        else
            activity = (DetailActivity) mContext;
        Call<FollowingUsersResponse> call = ApiClient.getClient().create(ApiInterface.class).getFollowingSmartButtonUsers(userRoleId);
        call.enqueue(new ApiCallback<FollowingUsersResponse>(activity) {
            @Override
            public void onSuccess(FollowingUsersResponse response) {

                ArrayList<FollowingUser> user = new ArrayList<>();
                for (FollowingUser items : response.users) {
                    if (items.getId() != UserPreferences.getInstance().getUserId()) {
                        user.add(items);
                    }
                }

                Fragment neighborFragment = NeighbourSmartButtonFragment.newInstance(user);
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                        R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                transaction.replace(activity.getFullContainerId(), neighborFragment, neighborFragment.getClass().getSimpleName());
                transaction.addToBackStack(this.getClass().getSimpleName());
                transaction.commit();
            }

            @Override
            public void onFailure(Call<FollowingUsersResponse> responseCall, Throwable t) {
                super.onFailure(responseCall, t);
            }
        });
    }

    /**
     * Builds a full-screen dialog with no dim. Typing filters the adapter on every change, the
     * search key only closes the keyboard, and picking a user dismisses the dialog and opens that
     * user's detail screen.
     */
    private void openSearchPopup(final ArrayList<FollowingUser> followingUserArrayList) {
        final Dialog alertDialog = new Dialog(mContext);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_search_neighbors);

        WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        Window window = alertDialog.getWindow();
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#a0ffffff")));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); //Remove background dim

        edtSearch = (EditText) alertDialog.findViewById(R.id.view_search_edt_search);
        ListView lvSearch = (ListView) alertDialog.findViewById(R.id.rv_search_neighbor);
        ImageView imgClose = (ImageView) alertDialog.findViewById(R.id.view_img_close);

        final FollowingUsersAdapter followingUsersAdapter = new FollowingUsersAdapter(mContext, new FollowingUsersAdapter.Listener() {
            @Override
            public void onBtnEditClicked(FollowingUser user, boolean isOpenResume) {
                alertDialog.dismiss();
                moveToNeighborDetailFragment(user);
            }
        });

        followingUsersAdapter.addUnFollowUsers(followingUserArrayList);
        lvSearch.setAdapter(followingUsersAdapter);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (followingUsersAdapter != null) {
                    followingUsersAdapter.getFilter().filter(s);
                }
            }
        });

        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                // Returning true consumes the search action so the keyboard's default handling
                // does not run; any other action is left to the system.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    CommonUtils.closeKeyboardOnSearch(edtSearch, mContext);
                    return true;
                }


                return false;
            }
        });
        alertDialog.show();
    }


    /**
     * The focused view supplies the window token. When nothing has focus the null focus throws
     * inside the try and is only printed.
     */
    private void hideKeyboard() {
        FragmentActivity fragmentActivity;
        if (mContext instanceof MainActivity)
            fragmentActivity = (MainActivity) mContext;
        else
            fragmentActivity = (DetailActivity) mContext;

        try {
            InputMethodManager inputManager = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(fragmentActivity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The casts assume these animator resources have a set as their root element.
     */
    private AnimatorSet getShowAnimation() {
        return (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.card_flip_right_in);
    }

    private AnimatorSet getHideAnimation() {
        return (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.card_flip_right_out);
    }

    private void moveToNeighborDetailFragment(FollowingUser followingUser) {
        final Fragment neighborDetailFragment = NeighborDetailFragment.newInstance(followingUser.getId());
        sourceFragment.post(new Runnable() {
            @Override
            public void run() {
                sourceFragment.pushFragment(neighborDetailFragment);
            }
        });
    }

    /**
     * Opens the family reservation screen for "family" events and the recurring one otherwise,
     * using the event id as the occurrence id. The fragment replaces the full-screen container
     * with flip animations and can be reversed with Back.
     */
    private void reserve(Event event) {


        BaseFragment baseFragment;
        if (event != null && event.category != null && event.category.equalsIgnoreCase("family")) {
            baseFragment = (FamilyEventFragment.newInstance("" + event.id, event, mContext));
        } else {
            baseFragment = (RecurringReserveFragment.newInstance("" + event.id, "", event.id, event));
        }
        MainActivity.lay_login.setVisibility(View.GONE);
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                R.animator.card_flip_right_in, R.animator.card_flip_right_out);
        transaction.replace(fragmentActivity.getFullContainerId(), baseFragment, baseFragment.getClass().getSimpleName());
        transaction.addToBackStack(this.getClass().getSimpleName());
        transaction.commit();
    }


    /**
     * Shows the activity loader for the duration of the claim and hides it on both success and
     * failure. A thank-you message appears only when the response includes the event.
     */
    private void claimOffer(final Event event) {
        FragmentActivity activity;
        if (mContext instanceof MainActivity)
            activity = (MainActivity) mContext;
        else
            activity = (DetailActivity) mContext;
        activity.showLoader(true);
        final FragmentActivity parentActivity = activity;
        Call<SingleEventResponse> call = ApiClient.getClient().create(ApiInterface.class).claimOffer(event.id);
        call.enqueue(new ApiCallback<SingleEventResponse>(activity) {
            @Override
            public void onSuccess(SingleEventResponse response) {
                parentActivity.showLoader(false);
                if (response.events != null) {
                    CommonUtils.showToastDialog("Thank you for claiming this offer", mContext);
                }
            }

            @Override
            public void onFailure(Call<SingleEventResponse> call, Throwable t) {
                super.onFailure(call, t);
                parentActivity.showLoader(false);
            }
        });
    }

    /**
     * Shows the confirmation text when the returned relationship is reserved and the cancellation
     * text otherwise; with no relationship, nothing is shown.
     */
    private void showConfirmationMessage(Event event) {

        if (event.relationship != null) {
            if (event.relationship.getIsReserved()) {

                CommonUtils.showToastDialog(mContext.getResources().getString(R.string.event_confirm_message), mContext);
            } else {
                CommonUtils.showToastDialog(mContext.getResources().getString(R.string.event_cancel_message), mContext);
            }
        }
    }

    private void hideLgoTitle() {
        if (mContext instanceof MainActivity) {
            MainActivity activity = (MainActivity) mContext;
        } else {
            DetailActivity activity = (DetailActivity) mContext;
        }
    }

    private void showProgressIndicator() {


        if (mContext instanceof MainActivity) {
            MainActivity activity = (MainActivity) mContext;
        } else {

            DetailActivity activity = (DetailActivity) mContext;
        }
    }

    /**
     * Returns everything after the last dot, so ".../guide.pdf" gives "pdf". A URL with no dot
     * returns the whole string, because lastIndexOf gives -1 and the substring starts at 0.
     */
    public String extension(String url) {
        return url.substring(url.lastIndexOf(".") + 1);
    }
    /**
     * Returns the part between the last slash and the last dot, so ".../files/guide.pdf" gives
     * "guide". If the last dot comes before the last slash, or there is no dot, substring throws
     * StringIndexOutOfBoundsException.
     */
    public String filename(String url) {
        int dotIndex = url.lastIndexOf(".");
        return url.substring(url.lastIndexOf("/") + 1, dotIndex);
    }

    /**
     * Id of the last enqueued download, used by onComplete to ignore completion broadcasts for
     * other downloads.
     */
    Long downloadID;

    /**
     * On Android M and later without storage permission, this only requests it and returns;
     * onRequestPermissionsResult calls it again once granted. Otherwise it registers the
     * completion receiver, enqueues the file into the public Downloads folder and then continues
     * the request flow. The download guard is set true at the end in every path.
     */
    public void DownloadFile() {

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(((Activity) mContext), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTCODE_FILEDOWNLOAD);
            } else {

                // The receiver must be registered before enqueueing, so the completion broadcast
                // for this download is not missed.
                mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri Download_Uri = Uri.parse(smartButtonModel.getFileUrl());
                DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

                //Restrict the types of networks over which this download may proceed.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                //Set whether this download may proceed over a roaming connection.
                request.setAllowedOverRoaming(false);
                //Set the title of this download, to be displayed in notifications (if enabled).
                request.setTitle("Downloading " + filename(smartButtonModel.getFileUrl()) + "." + extension(smartButtonModel.getFileUrl()));
                request.setDescription("Downloading " + filename(smartButtonModel.getFileUrl()) + "." + extension(smartButtonModel.getFileUrl()));

                //Set it to be visible in a system Downloads UI.
                request.setVisibleInDownloadsUi(true);

                //Save the downloaded file into the public Downloads directory
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/RanchLife//" + filename(smartButtonModel.getFileUrl()) + "." + extension(smartButtonModel.getFileUrl()));
                request.allowScanningByMediaScanner();
                //Show a notification while downloading and after completion.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // The returned id is kept so that onComplete can match it against the broadcast's
                // download id.
                downloadID = downloadManager.enqueue(request);

                Toast.makeText(mContext, "Download Started", Toast.LENGTH_SHORT).show();

                String filePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/RanchLife//" + filename(smartButtonModel.getFileUrl()) + "." + extension(smartButtonModel.getFileUrl())).getAbsolutePath();
                // After the download starts, a workflow request reports the download to the
                // server, a non-workflow request reopens its chat, a file-download button only
                // logs, and any other button first creates a user request.
                if (smartButtonModel.getUserRequest() != null) {
                    if (smartButtonModel.getUserRequest().isIs_workflow()) {
                        checkFileDownloadAPI();
                    } else {
                        final Fragment chatFragment = ChatFragment.newInstance(String.valueOf(smartButtonModel.getUserRequest().getId()), smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), smartButtonModel.getTitle());
                        sourceFragment.post(new Runnable() {
                            @Override
                            public void run() {
                                sourceFragment.pushFragment(chatFragment, true);
                            }
                        });
                    }

                } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_BUTTON_FILE_DOWNLOAD)) {
                    Log.e("PRINT", "TAG_BUTTON_FILE_DOWNLOAD = " + smartButtonModel.getType());
                } else {
                    adminRequestdownload();
                }
            }
        } else {

            // Same steps as the branch above, taken when permission is already granted.
            mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri Download_Uri = Uri.parse(smartButtonModel.getFileUrl());
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

            //Restrict the types of networks over which this download may proceed.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            //Set whether this download may proceed over a roaming connection.
            request.setAllowedOverRoaming(false);
            //Set the title of this download, to be displayed in notifications (if enabled).
            request.setTitle("Downloading " + filename(smartButtonModel.getFileUrl()) + "." + extension(smartButtonModel.getFileUrl()));
            request.setDescription("Downloading " + filename(smartButtonModel.getFileUrl()) + "." + extension(smartButtonModel.getFileUrl()));

            //Set it to be visible in a system Downloads UI.
            request.setVisibleInDownloadsUi(true);

            //Save the downloaded file into the public Downloads directory
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/RanchLife//" + filename(smartButtonModel.getFileUrl()) + "." + extension(smartButtonModel.getFileUrl()));
            request.allowScanningByMediaScanner();
            //Show a notification while downloading and after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            downloadID = downloadManager.enqueue(request);

            Toast.makeText(mContext, "Download Started", Toast.LENGTH_SHORT).show();

            String filePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/RanchLife//" + filename(smartButtonModel.getFileUrl()) + "." + extension(smartButtonModel.getFileUrl())).getAbsolutePath();
            if (smartButtonModel.getUserRequest() != null) {
                if (smartButtonModel.getUserRequest().isIs_workflow()) {
                    checkFileDownloadAPI();
                } else {
                    final Fragment chatFragment = ChatFragment.newInstance(String.valueOf(smartButtonModel.getUserRequest().getId()), smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), smartButtonModel.getTitle());
                    sourceFragment.post(new Runnable() {
                        @Override
                        public void run() {
                            sourceFragment.pushFragment(chatFragment, true);
                        }
                    });
                }

            } else if (smartButtonModel.getType().equalsIgnoreCase(TAG_BUTTON_FILE_DOWNLOAD)) {
                Log.e("PRINT", "TAG_BUTTON_FILE_DOWNLOAD = " + smartButtonModel.getType());
            } else {
                adminRequestdownload();
            }
        }


        isDownloadButtonPressed = true;
    }

    /**
     * Reacts only to the completion of the download whose id was stored. It picks a viewer URL
     * from the file type and opens it in ShowFile. A null file type shows only the toast, and any
     * exception is logged.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            //Fetching the download id received with the broadcast

            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            //Checking if the received broadcast is for our enqueued download by matching download id
            try {

                if (downloadID != null) {
                    // downloadID is a Long, so this unboxes it and compares numerically with the
                    // broadcast id; the null check above keeps the unboxing from throwing.
                    if (downloadID == id) {
                        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                            Toast.makeText(mContext, "Download Completed", Toast.LENGTH_SHORT).show();

                            String fileUrl = null;
                            if (smartButtonModel.getFileType() != null) {
                                // PDFs and other documents are wrapped in an online viewer URL
                                // that embeds the original URL. Image types are loaded directly,
                                // since the web view can show them as they are.
                                if (smartButtonModel.getFileType().contains("pdf")) {
                                    fileUrl = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + smartButtonModel.getFileUrl();
                                } else if (smartButtonModel.getFileType().contains("jpg") || smartButtonModel.getFileType().contains("jpeg") || smartButtonModel.getFileType().contains("png") || smartButtonModel.getFileType().contains("gif") || smartButtonModel.getFileType().contains("raw")) {

                                    fileUrl = smartButtonModel.getFileUrl();
                                } else {
                                    fileUrl = "http://docs.google.com/gview?embedded=true&url=" + smartButtonModel.getFileUrl();
                                }
                                isDownloadButtonPressed = true;
                                ShowFile(fileUrl, false);
                            }

                        }
                    }
                }


            } catch (Exception e) {
                Log.e("error_execption", e.toString());

            }
        }
    };

    /**
     * Shows a URL in a full-screen web dialog. After the page loads, credentials saved for that
     * same URL, if any, are shown in a card with copy buttons. isCheckCreds decides whether the
     * key button that toggles the card is visible.
     */
    public void ShowFile(String file_path, boolean isCheckCreds) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_doc_viewer);

        //set the height and width
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#a0ffffff")));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); //Remove background dim
        final AdvancedWebView webView = (AdvancedWebView) dialog.findViewById(R.id.wv_doc_viewer);
        ImageView img_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
        ImageView share_pdf = (ImageView) dialog.findViewById(R.id.share_pdf);
        CardView cvKey = (CardView) dialog.findViewById(R.id.cvKey);
        CardView cvShowCredentialsBottomSheet = (CardView) dialog.findViewById(R.id.cvShowCredentialsBottomSheet);
        AppCompatTextView tvUrlShowBS = (AppCompatTextView) dialog.findViewById(R.id.tvUrlShowBS);
        AppCompatTextView tvUsername = (AppCompatTextView) dialog.findViewById(R.id.tvUsername);
        AppCompatTextView tvPassword = (AppCompatTextView) dialog.findViewById(R.id.tvPassword);
        ImageView ivCopyUsername = (ImageView) dialog.findViewById(R.id.ivCopyUsername);
        ImageView ivCopyPassword = (ImageView) dialog.findViewById(R.id.ivCopyPassword);
        ImageView ivViewSavedCredentials = (ImageView) dialog.findViewById(R.id.ivViewSavedCredentials);
        AppCompatTextView btClose = (AppCompatTextView) dialog.findViewById(R.id.btClose);
        // Hides the credentials card while the soft keyboard is open and shows it again when the
        // keyboard closes, so the card does not cover fields being typed into.
        KeyboardVisibilityEvent.setEventListener((Activity) mContext, isOpen -> {
                    if (isOpen) {
                        BLEUtils.showLog("Kayboard open");
                        cvShowCredentialsBottomSheet.setVisibility(View.GONE);
                    } else {
                        BLEUtils.showLog("Kayboard close");
                        cvShowCredentialsBottomSheet.setVisibility(View.VISIBLE);
                    }
                }
        );
        share_pdf.setVisibility(View.VISIBLE);

        AVLoadingIndicatorView dot_indicator = (AVLoadingIndicatorView) dialog.findViewById(R.id.dot_indicator);

        try {

            webView.setGeolocationEnabled(false);
            webView.setMixedContentAllowed(true);
            // JavaScript is enabled and mixed content allowed so that pages and hosted viewers
            // that mix secure and plain resources can render.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setHorizontalScrollBarEnabled(false);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // Overview mode with a wide viewport fits the page width to the dialog instead of
            // showing it at desktop scale.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    dot_indicator.setVisibility(View.GONE);
                    BLEUtils.showLog("Page Loaded");

                    if (mDbHelper == null) {
                        mDbHelper = new DatabaseHelper(mContext);
                    }
                    // Credentials are looked up by the exact string passed in, so a URL saved with
                    // a different form, such as a trailing slash, will not match.
                    CredentialsModel objCredential = mDbHelper.getCredentials(file_path);
                    if (objCredential != null) {
                        isBottomSheetShowing = true;
                        cvShowCredentialsBottomSheet.setVisibility(View.VISIBLE);
                        ivViewSavedCredentials.setImageResource(R.drawable.ic_eye_off);
                        cvKey.setVisibility(isCheckCreds ? View.VISIBLE : View.GONE);
                        BLEUtils.showLog(objCredential.getUrl() + " -" + objCredential.getEmail());
                        tvUrlShowBS.setText("Your saved credentials for this community service:\n" + objCredential.getUrl());
                        tvUsername.setText(objCredential.getEmail());
                        tvPassword.setText(objCredential.getPassword());
                        ivCopyUsername.setOnClickListener(v -> {
                            copyToClipBoard(objCredential.getEmail());
                            Toast.makeText(mContext, "Username Copied!", Toast.LENGTH_SHORT).show();
                        });
                        ivCopyPassword.setOnClickListener(v -> {
                            copyToClipBoard(objCredential.getPassword());
                            Toast.makeText(mContext, "Password Copied!", Toast.LENGTH_SHORT).show();
                        });
                        // The key button toggles the card and swaps the eye icon to match.
                        // isBottomSheetShowing keeps the toggle in step with the card's
                        // visibility.
                        cvKey.setOnClickListener(v -> {
                            if (!isBottomSheetShowing) {
                                isBottomSheetShowing = true;
                                cvShowCredentialsBottomSheet.setVisibility(View.VISIBLE);
                                ivViewSavedCredentials.setImageResource(R.drawable.ic_eye_off);
                            } else {
                                isBottomSheetShowing = false;
                                cvShowCredentialsBottomSheet.setVisibility(View.GONE);
                                ivViewSavedCredentials.setImageResource(R.drawable.ic_eye_on);
                            }
                        });
                        btClose.setOnClickListener(v -> {
                            isBottomSheetShowing = false;
                            cvShowCredentialsBottomSheet.setVisibility(View.GONE);
                        });
                    } else {
                        BLEUtils.showLog("OBJ is NULL");
                    }
                }
            });
            webView.loadUrl(file_path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closing through the cancel icon is the only place that re-enables sharing.
        img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                isShareSmartButton = true;
            }
        });

        share_pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allows one share per dialog opening; see isShareSmartButton.
                if (isShareSmartButton) {
                    isShareSmartButton = false;
                    shareUrlInMessage(file_path);
                }
            }
        });
        dialog.show();

    }

    /**
     * Puts the text on the clipboard as a plain-text clip; if the clipboard service is
     * unavailable, nothing is copied.
     */
    private void copyToClipBoard(String text) {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Residia", text);
        if (clipboard != null && clip != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Shares the URL itself as plain text through the system chooser, not the file contents.
     */
    private void shareUrlInMessage(String pdf) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Oak Hollow PDF form");
        sendIntent.putExtra(Intent.EXTRA_TEXT, pdf);
        mContext.startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * Tells the server that the file of this button was downloaded within the existing user
     * request. On a successful response that carries a request id, the source fragment is cast to
     * ChatFragment and reloaded.
     */
    private void checkFileDownloadAPI() {
        showProgressIndicator();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("file_button_id", smartButtonModel.getId());
        Call<ChatModel> callTriggerSmartButton = apiService.fileDownloadRequest(String.valueOf(smartButtonModel.getUserRequest().getId()), jsonObject);
        callTriggerSmartButton.enqueue(new ApiCallback<ChatModel>(fragmentActivity) {
            @Override
            public void onSuccess(ChatModel chatModel) {
                if (chatModel != null) {
                    if (chatModel.getUserRequest().getId() != null) {
                        if (chatModel != null && chatModel.getSuccess()) {
                            ((ChatFragment) sourceFragment).retrieveData(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates a user request for the download button and then opens its chat, choosing the reload
     * overload when the server asks for it. The outer block only groups statements and has no
     * effect.
     */
    public void adminRequestdownload() {
        {
            hideLgoTitle();

            showProgressIndicator();

            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("smart_button_id", smartButtonModel.getId());
            Call<ChatModel> callTriggerSmartButton = apiService.doUserRequests(jsonObject);
            callTriggerSmartButton.enqueue(new ApiCallback<ChatModel>(fragmentActivity) {
                @Override
                public void onSuccess(ChatModel chatModel) {
                    if (chatModel != null) {
                        if (chatModel.getUserRequest().getId() != null) {
                            final Fragment chatFragment = chatModel.getMust_reload() ? ChatFragment.newInstance(String.valueOf(chatModel.getUserRequest().getId()), true, smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), chatModel.getUserRequest().getUserButton().getTitle()) : ChatFragment.newInstance(String.valueOf(chatModel.getUserRequest().getId()), smartButtonModel.getType(), smartButtonModel.isRespondable(), smartButtonModel.isShow_back(), chatModel.getUserRequest().getUserButton().getTitle());
                            sourceFragment.post(new Runnable() {
                                @Override
                                public void run() {
                                    sourceFragment.pushFragment(chatFragment, true);
                                }
                            });
                        }
                    }
                }
            });
        }
    }


    /**
     * Restarts the download when the storage request code was granted. Every result, granted or
     * not, is then rebroadcast locally so other listeners in the process also receive it.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUESTCODE_FILEDOWNLOAD && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            DownloadFile();
        }
        Intent intent = Intents.buildShareRequestPermissionsResult(requestCode,
                permissions, grantResults);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    /**
     * Fills the access-code dialog from the server's hint: the title appears only when it is
     * non-empty, HTML content is loaded only when present, and the button list only when it has
     * items. The list adapter receives this handler, so its taps arrive in SmartButtonDialogClick.
     */
    public void openAccessCodeDialog(SmartButtonModel.Hint accessCodeModel) {

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_access_code);

        //set the height and width
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#a0ffffff")));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); //Remove background dim
        TextViewExtraBold title = (TextViewExtraBold) dialog.findViewById(R.id.view_accesscode_dialog_item_tv_title);
        ImageView cancel = (ImageView) dialog.findViewById(R.id.view_accesscode_dialog_item_iv_cancel);
        RecyclerView rvSmartbuttons = (RecyclerView) dialog.findViewById(R.id.view_accesscode_dialog_item_rv_smartbtn);

        WebView wvData = (WebView) dialog.findViewById(R.id.view_accesscode_dialog_item_wv);

        if (accessCodeModel != null && accessCodeModel.getUi_title() != null && !accessCodeModel.getUi_title().equals("")) {
            title.setVisibility(View.VISIBLE);
            title.setText(accessCodeModel.getUi_title());
        } else {
            title.setVisibility(View.GONE);
        }
        if (accessCodeModel != null && accessCodeModel.getHtml_content() != null && !accessCodeModel.getHtml_content().equals("")) {
            wvData.setVisibility(View.VISIBLE);
            // loadData renders the HTML string directly, with no base URL.
            wvData.loadData(accessCodeModel.getHtml_content(), "text/html", "UTF-8");
        } else
            wvData.setVisibility(View.GONE);

        if (accessCodeModel != null && accessCodeModel.getSmartButtons() != null && accessCodeModel.getSmartButtons().size() > 0) {
            rvSmartbuttons.setVisibility(View.VISIBLE);
            rvSmartbuttons.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
            rvSmartbuttons.setItemAnimator(new DefaultItemAnimator());
            rvSmartbuttons.setNestedScrollingEnabled(false);
            SmartbuttonDialogAdapter adapter = new SmartbuttonDialogAdapter(this, dialog);
            adapter.fillList(accessCodeModel.getSmartButtons());
            rvSmartbuttons.setAdapter(adapter);
        } else
            rvSmartbuttons.setVisibility(View.GONE);

        // Before dismissing, a place-details source fragment reloads its smart buttons, so the
        // screen reflects any change made through the dialog.
        cancel.setOnClickListener(v -> {
            if (sourceFragment instanceof PADetailsFragment) {
                ((PADetailsFragment) sourceFragment).getSmartButton();
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    @Override
    public void SmartButtonDialogClick(SmartButtonModel.SmartButton smartButton) {

        // Handles a dialog button with a fresh handler and a null router. Because the model field
        // is static, this replaces the shared model for every handler.
        new SmartButtonEventHandler(MyRanchLifeFragment.class.getSimpleName(), mContext, smartButton, sourceFragment).handleEvents(null);
    }


    @Override
    public void onSaveButtonClick(String email, String password, String url) {
        BLEUtils.showLog(email);
        if (mOnRouteToMainFrag != null) {
            mOnRouteToMainFrag.onRoute(url, email, password);
        } else if (email.length() > 0 && password.length() > 0) {
            mDbHelper.saveNewCredentials(new CredentialsModel(url, email, password));
            ShowFile(url, true);
        }

    }

    /**
     * Web client that keeps every navigated link inside the same web view by loading it there and
     * returning true.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url); // load the url on the web view itself instead of launching the app...
            return true;
        }
    }
}
