/*
 * Shows the conversation for one user request and lets the user answer it with text, an image,
 * their location, smart buttons or an in-chat payment. The request id arrives in the arguments and
 * is stored in onCreate. onViewCreated then chooses between a smart-button menu list and the chat
 * list, and in chat mode fetches the request from the server. Each server call (fetch, send text,
 * post image, pay) gets back a fresh ChatModel and replaces the RecyclerView adapter with a new
 * ChatAdapter built from it. Images come in as a file path through a local broadcast, and payment
 * results control whether the reply area is shown again.
 */
package com.quadazo.ccranch.fragment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.ChatAdapter;
import com.quadazo.ccranch.adapter.SmartbuttonAdapter;
import com.quadazo.ccranch.interfaces.SmartButtonClickHandler;
import com.quadazo.ccranch.model.ChatModel;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.multipleimagepicker.ImagePicker;
import com.quadazo.ccranch.nordic.BLEUtils;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class ChatFragment extends BaseFragment implements SmartButtonClickHandler, View.OnClickListener
        , ChatAdapter.OnSmartButtonClick, ChatAdapter.onPaymentChatItemShown {
    /**
     * Log tag taken from the simple class name, used by the lifecycle and click logging below.
     */
    private final String TAG = ChatFragment.class.getSimpleName();
    /**
     * Argument key for the request id; onCreate copies its value into both userid and id.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument key for a serialized SmartButton; only the newInstance overload that takes a smart
     * button fills it.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Argument key for the reload flag; its presence, not just its value, decides which fetch
     * onViewCreated starts.
     */
    private static final String ARG_PARAM3 = "param3";
    /**
     * Argument key for the smart button type string, which drives showHideTextArea and the toolbar
     * home routing.
     */
    private static final String ARG_PARAM4 = "SmartButtonType";
    private static final String ARG_PARAM5 = "isRespondable";
    private static final String ARG_PARAM6 = "isShowBack";
    /**
     * Argument key for the flag read into getAllUserRequest; only the overload with
     * getUserRequests writes it, so others read false.
     */
    private static String ARG_PARAM7 = "getUserRequests";
    private static final String ARG_PARAM8 = "title";
    private static final String ARG_TITLE = "TITLE";
    /**
     * Static, so it holds the request id of whichever ChatFragment ran onCreate most recently;
     * onViewCreated checks it before fetching.
     */
    public static String userid = "";
    /**
     * Request id used in every API path (fetch, message, image); set from the same argument as
     * userid.
     */
    public String id = "";
    private RecyclerView recyclerView;
    private ImageView imgSend;
    private ChatAdapter chatAdapter;
    /**
     * Starts as an empty model so a ChatAdapter can be built in onViewCreated before any server
     * data arrives; each successful call replaces it.
     */
    private ChatModel chatModel = new ChatModel();
    /**
     * Reply area (text box and send button container) whose visibility showHideTextArea, the
     * payment dialog and retrieveData(boolean) toggle.
     */
    private LinearLayout relAddAditionalInfo;
    private EditText edtChat;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Request code passed to requestPermissions for the coarse location permission and matched in
     * onRequestPermissionsResult.
     */
    int REQUEST_LOCATION = 0;

    /**
     * Smart button passed in the arguments; its type and children decide the layout in
     * onViewCreated.
     */
    private SmartButtonModel.SmartButton smartButton;

    private String SmartButtonype;
    /**
     * Children of the passed smart button, shown either as the main list (menu type) or in the
     * strip under the chat.
     */
    private List<SmartButtonModel.SmartButton> smartButtonModels = new ArrayList<>();
    /**
     * isRespondable allows the reply area for request types; isShowBack sends the home action to
     * the request list instead of popping to root.
     */
    private boolean isRespondable = false, isShowBack = false;
    private AppCompatTextView chatToolName;
    private String toolbarTitle;
    private boolean getAllUserRequest = false;
    /**
     * Reference to this fragment, handed to SmartButtonEventHandler so it can call back into this
     * chat.
     */
    private ChatFragment chatFragment;
    /**
     * Set by payWithSmartbutton from the server response; retrieveData(boolean) shows the reply
     * area again when it is true.
     */
    private boolean paymentSuccess = false;

    // newInstance constructor for creating fragment with arguments
    public static ChatFragment newInstance(String param1, String SmartbuttonType, boolean isRespondable, boolean isShowBack, String title) {
        // Each newInstance overload sets CommonUtils.notNeeded to true; onViewCreated only fetches
        // while it is true, and the toolbar home path clears it before popping.
        ChatFragment fragment = new ChatFragment();
        CommonUtils.notNeeded = true;
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM4, SmartbuttonType);
        args.putBoolean(ARG_PARAM5, isRespondable);
        args.putBoolean(ARG_PARAM6, isShowBack);
        args.putString(ARG_PARAM8, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the first overload, plus the getUserRequests flag stored under ARG_PARAM7.
     */
    public static ChatFragment newInstance(String param1, String SmartbuttonType, boolean isRespondable, boolean isShowBack, boolean getUserRequests, String title) {
        ChatFragment fragment = new ChatFragment();
        CommonUtils.notNeeded = true;
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM4, SmartbuttonType);
        args.putBoolean(ARG_PARAM5, isRespondable);
        args.putBoolean(ARG_PARAM6, isShowBack);
        args.putBoolean(ARG_PARAM7, getUserRequests);
        args.putString(ARG_PARAM8, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Variant that also stores isReload; when true, onViewCreated calls retrieveData(true), which
     * refreshes again after five seconds.
     */
    public static ChatFragment newInstance(String param1, boolean isReload, String SmartbuttonType, boolean isRespondable, boolean isShowBack, String title) {
        ChatFragment fragment = new ChatFragment();
        CommonUtils.notNeeded = true;
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putBoolean(ARG_PARAM3, isReload);
        args.putString(ARG_PARAM4, SmartbuttonType);
        args.putBoolean(ARG_PARAM5, isRespondable);
        args.putBoolean(ARG_PARAM6, isShowBack);
        args.putString(ARG_PARAM8, title);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Variant that carries a SmartButton as a Serializable, so SmartButtonModel.SmartButton must
     * implement Serializable.
     */
    public static ChatFragment newInstance(String param1, SmartButtonModel.SmartButton smartButton, String SmartbuttonType, boolean isRespondable, boolean isShowBack, String title) {
        ChatFragment fragment = new ChatFragment();
        CommonUtils.notNeeded = true;
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putSerializable(ARG_PARAM2, smartButton);
        args.putString(ARG_PARAM4, SmartbuttonType);
        args.putBoolean(ARG_PARAM5, isRespondable);
        args.putBoolean(ARG_PARAM6, isShowBack);
        args.putString(ARG_PARAM8, title);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Sets the window to pan rather than resize when the keyboard opens; done before
        // super.onCreate.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userid = getArguments().getString(ARG_PARAM1);
            id = getArguments().getString(ARG_PARAM1);
        }

        // Each argument is read only if present; missing values leave the field defaults (null
        // strings, false flags).
        if (getArguments() != null && getArguments().getSerializable(ARG_PARAM2) != null) {
            smartButton = (SmartButtonModel.SmartButton) getArguments().getSerializable(ARG_PARAM2);

        }

        if (getArguments() != null && getArguments().getString(ARG_PARAM4) != null) {
            SmartButtonype = getArguments().getString(ARG_PARAM4);
        }

        // Bundle.getBoolean with a false default, so a fragment built by an overload that never
        // wrote the key reads false.
        if (getArguments() != null) {
            isRespondable = getArguments().getBoolean(ARG_PARAM5, false);
            isShowBack = getArguments().getBoolean(ARG_PARAM6, false);
            getAllUserRequest = getArguments().getBoolean(ARG_PARAM7, false);

        }

        if (getArguments() != null && getArguments().getString(ARG_PARAM8) != null) {
            toolbarTitle = getArguments().getString(ARG_PARAM8);
        }

        // Location client created once here and used only when the user taps a location:share
        // button.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        chatFragment = this;
    }


    /**
     * Decodes the image file at the given path, re-encodes it as PNG at quality 100 and posts the
     * bytes; called from the broadcast receiver with the path from the intent.
     */
    private void sendImage(String message) {

        File imgFile = new  File(message);

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
                bmOptions);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // If the file can't be decoded, myBitmap is null, the stream stays empty and a zero-length
        // body is posted.
        if(myBitmap!=null)
            myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // The name combines a fixed prefix with the current time in milliseconds, for example
        // test1700000000000.jpg.
        sendImageMessage(stream.toByteArray(), "test" + (System.currentTimeMillis() + ".jpg"));

    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView: ");
        // Pairs with the registration in onViewCreated, so each view lifetime holds one receiver
        // and none outlives the view.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps the keyboard hidden when the chat view is first shown.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // In MainActivity the host's logo title and toolbar are hidden, because this layout has
        // its own title text and back arrow.
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showLogoTitle(false);
            mainActivity.showHideToolBar(false);
        } else {
            DetailActivity detailActivity = (DetailActivity) getActivity();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (android.R.id.home == item.getItemId()) {

                // With no smart button type the home action is consumed and nothing is navigated.
                if (SmartButtonype == null || SmartButtonype.equals(""))
                    return true;
                // Admin and form requests either open the user request list (when isShowBack) or
                // return to the root fragment; every other type pops one fragment.
                if (SmartButtonype.equalsIgnoreCase(SmartButtonEventHandler.TAG_ADMIN_REQUEST) || SmartButtonype.equalsIgnoreCase(SmartButtonEventHandler.TAG_FORM_REQUEST)) {
                    if (isShowBack) {
                        pushFragment(UserRequestListFragment.newInstance());
                    } else popToRootFragment();
                } else {
                    // Cleared before popping, so a ChatFragment reached without a fresh
                    // newInstance call skips the automatic fetch in onViewCreated.
                    CommonUtils.notNeeded = false;
                    popFragment();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.i(TAG, "onViewCreated: ");
        // Listens for local broadcasts named custom-event-name, whose message extra is an image
        // file path, and posts that image into this chat.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                mMessageReceiver, new IntentFilter("custom-event-name"));


        // Both global smart-button-pressed flags are set to true whenever the chat view is
        // created.
        SmartButtonEventHandler.isSmartButtonPressedForAdmin = SmartButtonEventHandler.isSmartButtonPressed = true;
        edtChat = view.findViewById(R.id.edtChatText);
        imgSend = view.findViewById(R.id.imgSend);
        LinearLayout lnrContainer = view.findViewById(R.id.lnrContainer);
        relAddAditionalInfo = view.findViewById(R.id.lnrAddAditionalinfo);
        LinearLayout rlMain = view.findViewById(R.id.rlMain);
        chatToolName = view.findViewById(R.id.chat_tool_name);
        ImageView ivBackFromDetails = view.findViewById(R.id.ivBackFromDetails);
        ivBackFromDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow is the chat's toolbar home: with show_back it goes where onOptionsItemSelected sends it.
                if (isShowBack) {
                    // The PopupMenu is never shown; it only supplies a MenuItem with the home id
                    // so the click follows the same routing as the toolbar.
                    onOptionsItemSelected(new PopupMenu(v.getContext(), v).getMenu().add(0, android.R.id.home, 0, ""));
                } else if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    popFragment();
                } else
                    getActivity().finish();
                // After leaving, the admin and download pressed flags are set to true.
                SmartButtonEventHandler.isSmartButtonPressedForAdmin = true;
                SmartButtonEventHandler.isDownloadButtonPressed = true;

            }
        });
        chatToolName.setText(toolbarTitle);
        // Must run after relAddAditionalInfo is found, since it changes that view's visibility.
        showHideTextArea(SmartButtonype);
        recyclerView = view.findViewById(R.id.recycler_view);
        // Built from the empty initial model; fetch callbacks replace it with an adapter over the
        // server's ChatModel.
        chatAdapter = new ChatAdapter(getActivity(), chatModel, ChatFragment.this, chatModel.getUserRequest(), this);
        recyclerView.setHasFixedSize(true);

        // Menu-type smart buttons turn the main list into a vertical list of their children and
        // hide the chat input and the button strip.
        if (smartButton != null && !TextUtils.isEmpty(smartButton.getType()) && smartButton.getType().equalsIgnoreCase(SmartButtonEventHandler.TAG_BUTTON_MENU)) {
            RecyclerView recyclerSmartButton = view.findViewById(R.id.recyclerSmartbutton);
            // The true flag marks this adapter as the full-list menu; the strip under the chat
            // uses false.
            SmartbuttonAdapter sbAdapter = new SmartbuttonAdapter(this, true);
            if (smartButton != null) {
                smartButtonModels = smartButton.getChildren();
                sbAdapter.fillList(smartButtonModels);
            }

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(sbAdapter);
            lnrContainer.setVisibility(View.GONE);
            recyclerSmartButton.setVisibility(View.GONE);

        } else {
            // Reversed layout so the newest message sits at the bottom
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());


            recyclerView.setAdapter(chatAdapter);
            recyclerView.scrollToPosition(0);

            // getSerializable is non-null only when an overload wrote ARG_PARAM3 (the stored
            // Boolean is Serializable), so it works as a presence check before reading the flag.
            if (getArguments() != null && getArguments().getSerializable(ARG_PARAM3) != null) {
                boolean isAddRequest = getArguments().getBoolean(ARG_PARAM3);
                // Reload with notNeeded set fetches twice, now and five seconds later; without
                // reload a fetch needs a non-empty userid as well as notNeeded.
                if (isAddRequest && CommonUtils.notNeeded)
                    retrieveData(true);
                else if (!TextUtils.isEmpty(userid) && CommonUtils.notNeeded) {
                    retrieveData();
                }
            } else if (!TextUtils.isEmpty(userid) && CommonUtils.notNeeded)
                retrieveData();

            RecyclerView recyclerSmartButton = view.findViewById(R.id.recyclerSmartbutton);

            // The strip gets no layout manager here, so its layout depends on the layout file.
            recyclerSmartButton.setLayoutManager(null);
            recyclerSmartButton.setItemAnimator(new DefaultItemAnimator());
            SmartbuttonAdapter sbAdapter = new SmartbuttonAdapter(this, false);
            // First filled with the current list (empty unless set earlier); it is refilled below
            // when a smart button was passed.
            sbAdapter.fillList(smartButtonModels);
            recyclerSmartButton.setAdapter(sbAdapter);

            // With a passed smart button, the input row and strip show only if it has children;
            // with none, the free-text box and send button are shown.
            if (smartButton != null) {
                smartButtonModels = smartButton.getChildren();
                if (smartButtonModels == null || smartButtonModels.isEmpty()) {
                    lnrContainer.setVisibility(View.GONE);
                    recyclerSmartButton.setVisibility(View.GONE);
                } else {
                    lnrContainer.setVisibility(View.VISIBLE);
                    recyclerSmartButton.setVisibility(View.VISIBLE);
                }
                sbAdapter.fillList(smartButtonModels);

            } else {
                lnrContainer.setVisibility(View.VISIBLE);
                edtChat.setVisibility(View.VISIBLE);
                imgSend.setVisibility(View.VISIBLE);
            }
        }
        imgSend.setOnClickListener(this);


        // Any touch on the chat list closes the keyboard; returning false lets the list still
        // scroll and handle clicks.
        recyclerView.setOnTouchListener((v, event) -> {
            hideKeyboard();
            return false;
        });
    }


    /**
     * The reply area is shown only for admin request, form request or menu search types, and only
     * when isRespondable; all other types hide it.
     */
    private void showHideTextArea(String type) {
        // Null or empty type returns early and leaves the layout's default visibility.
        if (type == null || type.equals(""))
            return;
        if (type.equalsIgnoreCase(SmartButtonEventHandler.TAG_ADMIN_REQUEST) || type.equalsIgnoreCase(SmartButtonEventHandler.TAG_FORM_REQUEST) || type.equalsIgnoreCase(SmartButtonEventHandler.TAG_MENU_SEARCH)) {
            if (isRespondable) {
                relAddAditionalInfo.setVisibility(View.VISIBLE);
            } else
                relAddAditionalInfo.setVisibility(View.GONE);
        } else {
            relAddAditionalInfo.setVisibility(View.GONE);
        }
    }


    @Override
    public void onStart() {

        super.onStart();
        // Clears the host title, since this layout shows its own title, then rebuilds the options
        // menu for the new fragment.
        setTitle("");
        getActivity().invalidateOptionsMenu();

    }


    /**
     * Fetches the request with the loader shown; on success it rebuilds the adapter only if the
     * model has a user request, and it hides the loader on failure as well.
     */
    public void retrieveData() {
        FragmentActivity context;
        // Any host that is not MainActivity is cast to DetailActivity, so this fragment is
        // expected only in those two activities.
        if (getActivity() instanceof MainActivity) {
            context = (MainActivity) getActivity();
        } else {
            context = (DetailActivity) getActivity();
        }
        showLoader(true);
        ApiClient.getClient().create(ApiInterface.class).getUserRequests(id).enqueue(new ApiCallback<ChatModel>(context) {
            @Override
            public void onSuccess(ChatModel datachatModel) {
                showLoader(false);
                // Returns if the body is null or the view hasn't built an adapter yet.
                if (datachatModel == null || chatAdapter == null)
                    return;
                chatModel = datachatModel;
                if (chatModel != null) {
                    if (chatModel.getUserRequest() != null) {
                        // The adapter is replaced with one for the fetched request, with or
                        // without a user button.
                        chatAdapter = new ChatAdapter(getActivity(), chatModel, ChatFragment.this, chatModel.getUserRequest(), ChatFragment.this);
                    }
                }
                // Set even when no new adapter was built, which reattaches the existing one.
                recyclerView.setAdapter(chatAdapter);
            }

            @Override
            public void onFailure(Call<ChatModel> call, Throwable throwable) {
                super.onFailure(call, throwable);
                showLoader(false);
            }
        });
    }

    /**
     * Fetches without the loader and rebuilds the adapter from the response; with isApiCall true
     * it schedules one extra refresh five seconds after success.
     */
    public void retrieveData(final boolean isApiCall) {
        FragmentActivity context;
        if (getActivity() instanceof MainActivity) {
            context = (MainActivity) getActivity();
        } else {
            context = (DetailActivity) getActivity();
        }
        ApiClient.getClient().create(ApiInterface.class).getUserRequests(id).enqueue(new ApiCallback<ChatModel>(context) {
            @Override
            public void onSuccess(ChatModel datachatModel) {
                // After a payment marked successful, the reply area hidden by
                // chatItemWithPaymentShown is shown again.
                if (paymentSuccess) {
                    relAddAditionalInfo.setVisibility(View.VISIBLE);
                }
                if (datachatModel != null && chatAdapter != null) {
                    chatModel = datachatModel;
                    // Unlike the other fetches, this one calls setShowProgress(true) on the model
                    // before the new adapter is built.
                    chatModel.setShowProgress(true);
                    chatAdapter = new ChatAdapter(getActivity(), chatModel, ChatFragment.this, chatModel.getUserRequest(), ChatFragment.this);
                    recyclerView.setAdapter(chatAdapter);
                }
                if (isApiCall) {
                    Handler handler = new Handler();
                    // Runs once after 5000 ms through retrieveDataAgain; that method schedules
                    // nothing further, so there is no repeating poll.
                    handler.postDelayed(() -> retrieveDataAgain(), 5000);
                }
            }
        });
    }

    /**
     * Single silent refresh with no loader, used by the delayed call in retrieveData(boolean).
     */
    public void retrieveDataAgain() {
        FragmentActivity context;
        if (getActivity() instanceof MainActivity) {
            context = (MainActivity) getActivity();
        } else {
            context = (DetailActivity) getActivity();
        }
        ApiClient.getClient().create(ApiInterface.class).getUserRequests(id).enqueue(new ApiCallback<ChatModel>(context) {
            @Override
            public void onSuccess(ChatModel datachatModel) {
                if (datachatModel == null || chatAdapter == null)
                    return;
                chatModel = datachatModel;
                if (chatModel != null) {
                    chatAdapter = new ChatAdapter(getActivity(), chatModel, ChatFragment.this, chatModel.getUserRequest(), ChatFragment.this);
                    recyclerView.setAdapter(chatAdapter);
                }
            }
        });
    }

    @Override
    public void onSmartButtonClick(SmartButtonModel.SmartButton smartButton) {
        // Passes the tapped button to SmartButtonEventHandler with PADetailsFragment's simple name
        // and this fragment, and lets it run the action.
        new SmartButtonEventHandler(PADetailsFragment.class.getSimpleName(), getActivity(), smartButton, chatFragment).handleEvents(null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgSend) {
            Log.i(TAG, "onClick: " + edtChat.getText().toString().trim());

            // Text of only spaces trims to empty and is dropped without a request.
            if (!TextUtils.isEmpty(edtChat.getText().toString().trim())) {
                JsonObject chatObj = new JsonObject();
                chatObj.addProperty("text", edtChat.getText().toString().trim());
                sendMessage(chatObj);
                // The box is cleared right after the request is queued, before the server replies.
                edtChat.setText("");
            }
        }
    }


    /**
     * Posts a JSON chat message for the request id; the server's reply is the updated ChatModel,
     * which replaces the adapter so the new message appears.
     */
    private void sendMessage(JsonObject chatObj) {
        hideKeyboard();
        FragmentActivity context;
        if (getActivity() instanceof MainActivity) {
            context = (MainActivity) getActivity();
        } else {
            context = (DetailActivity) getActivity();
        }
        showLoader(true);
        ApiClient.getClient().create(ApiInterface.class).sendChatMessage(id, chatObj).enqueue(new ApiCallback<ChatModel>(context) {
            @Override
            public void onSuccess(ChatModel datachatModel) {

                showLoader(false);
                if (datachatModel == null || chatAdapter == null)
                    return;
                chatModel = datachatModel;
                if (chatModel != null) {
                    chatAdapter = new ChatAdapter(getActivity(), chatModel, ChatFragment.this, chatModel.getUserRequest(), ChatFragment.this);
                    recyclerView.setAdapter(chatAdapter);
                }
            }

            @Override
            public void onFailure(Call<ChatModel> call, Throwable throwable) {
                super.onFailure(call, throwable);
                showLoader(false);
            }
        });
    }


    /**
     * Uploads raw image bytes as an octet-stream body for the request id and rebuilds the adapter
     * from the returned ChatModel.
     */
    private void sendImageMessage(byte[] imageBytes, String fileName) {
        hideKeyboard();
        FragmentActivity context;
        if (getActivity() instanceof MainActivity) {
            context = (MainActivity) getActivity();
        } else {
            context = (DetailActivity) getActivity();
        }
        showLoader(true);
        RequestBody reqFile = RequestBody.create(MediaType.parse("application/octet-stream"), imageBytes);
        ApiClient.getClient().create(ApiInterface.class).postImage(id, reqFile).enqueue(new ApiCallback<ChatModel>(context) {
            @Override
            public void onSuccess(ChatModel datachatModel) {
                showLoader(false);
                if (datachatModel == null || chatAdapter == null)
                    return;
                chatModel = datachatModel;
                if (chatModel != null) {
                    chatAdapter = new ChatAdapter(getActivity(), chatModel, ChatFragment.this, chatModel.getUserRequest(), ChatFragment.this);
                    recyclerView.setAdapter(chatAdapter);
                }
            }

            @Override
            public void onFailure(Call<ChatModel> call, Throwable throwable) {
                super.onFailure(call, throwable);
                showLoader(false);
            }
        });
    }


    private void hideKeyboard() {
        try {
            // Exceptions are caught because getActivity or getView can be null when this runs
            // during teardown or before the view exists.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSmartButtonClick(String type, ChatModel.Message mMessage, ChatModel.UserRequest userRequest) {
        if (mMessage != null && mMessage.getSmartButton() != null) {
            // For file-download buttons, a new UserRequest carrying only the id and workflow flag
            // is attached to the message's smart button before any handling.
            if (mMessage.getSmartButton().getType().equalsIgnoreCase(SmartButtonEventHandler.TAG_BUTTON_FILE_DOWNLOAD)) {
                ChatModel.UserRequest mUserRequest = new ChatModel.UserRequest();
                mUserRequest.setId(userRequest.getId());
                mUserRequest.setIs_workflow(userRequest.isIs_workflow());
                mMessage.getSmartButton().setUserRequest(mUserRequest);
            }
        }

        // Location sharing sends coordinates only if coarse location is already granted; otherwise
        // it requests the permission and returns without sending.
        if (type.equalsIgnoreCase("location:share")) {
            if (ActivityCompat.checkSelfPermission(getContext(), ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION);
            } else {
                // Uses the last known fix rather than requesting a new one, so the result can be
                // null and then nothing is sent.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    try {
                                        JsonObject chatObj = new JsonObject();
                                        JsonObject jsonElement = new JsonObject();
                                        jsonElement.addProperty("lat", location.getLatitude());
                                        jsonElement.addProperty("lng", location.getLongitude());
                                        jsonElement.addProperty("accuracy", location.getAccuracy());
                                        // Message body is coords with lat, lng and accuracy, for
                                        // example lat 40.1, lng -74.2, accuracy 20.0, posted
                                        // through sendMessage.
                                        chatObj.add("coords", jsonElement);
                                        sendMessage(chatObj);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        } else if (type.equalsIgnoreCase("image:upload")) {
            // Image upload hands off to the host's image picker; the picked file later arrives
            // through the custom-event-name broadcast.
            if (getActivity() instanceof MainActivity) {
                Log.e("image1", "MainActivity");
                ((MainActivity) getActivity()).openImagePicker();
            } else {
                Log.e("image1", "DetailActivity");
                ((DetailActivity) requireActivity()).openImagePicker();
            }
        } else if (type.equalsIgnoreCase(SmartButtonEventHandler.TAG_SMART_BUTTON)) {
            // A generic smart button in a message is routed to the single-argument handler, so
            // mMessage must be non-null for this type.
            onSmartButtonClick(mMessage.getSmartButton());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Matches the location request code; the coarse permission is checked as the first entry
        // of the result.
        if (requestCode == REQUEST_LOCATION) {
            if (permissions.length > 0 && permissions[0].equals(ACCESS_COARSE_LOCATION)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Denied access
                }
            }
        } else if (requestCode == 741) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImagePicker.getInstance().createImageChooser();

            } else {
                Toast.makeText(getContext(), "You are not able to pick photo from gallery", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Any other request code goes to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Receives the local broadcast registered in onViewCreated and posts the image at the path
     * given in its message extra.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            sendImage(message);

        }
    };

    @Override
    public void chatItemWithPaymentShown(ChatModel.Message mMessage, ChatModel.UserRequest userRequest) {
        BLEUtils.showLog("Payment chat item shown");



        if(mMessage.getPaidStatus())
        {
            BLEUtils.showLog("Payment been done for this smart button");
        }
        else
        {
            BLEUtils.showLog("Payment has not been done.. Process the payment now");
            PaymentFragment paymentFragment = PaymentFragment.newInstance();
            // The amount goes through String.valueOf and Long.parseLong, so 500 becomes 500L,
            // while a decimal text such as 12.5 would throw NumberFormatException.
            paymentFragment.setAmount(Long.parseLong(String.valueOf(mMessage.getpaymentAmount())));
            paymentFragment.setSmartbuttondialog(true);
            // The dialog can't be dismissed by back or by tapping outside; it closes only through
            // its own reserve or close actions.
            paymentFragment.setCancelable(false);
            // The reply area stays hidden until a later retrieveData(true) sees paymentSuccess set
            // to true.
            relAddAditionalInfo.setVisibility(View.GONE);

            paymentFragment.setOnReserveClick(() -> {
                // Reserve pays with the message's payment smart button id and the message id, both
                // turned into strings.
                payWithSmartbutton(String.valueOf(mMessage.getPaymentSmartButtonId()),String.valueOf(mMessage.getId()));
            });

            paymentFragment.setOnCloseClick(() -> {
                BLEUtils.showLog("On Dialog Close click");
                // Closing the dialog leaves the chat: it pops if the back stack has entries,
                // otherwise it finishes the host activity.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    popFragment();
                } else
                    getActivity().finish();
                SmartButtonEventHandler.isSmartButtonPressedForAdmin = true;
                SmartButtonEventHandler.isDownloadButtonPressed = true;
            });


            paymentFragment.show(requireActivity().getSupportFragmentManager(), paymentFragment.getClass().getSimpleName());
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registered with this fragment as lifecycle owner, so while the fragment is started
        // system back presses come here and are only logged, and the callback is removed when the
        // fragment is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                BLEUtils.showLog("On back pressed called");
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }


    /**
     * Asks the server to charge for a payment smart button on a message, then records the outcome
     * in paymentSuccess and refreshes the chat with retrieveData(true).
     */
    public void payWithSmartbutton(String smartButtonId,String message_id)
    {
        FragmentActivity context;
        // The host comes from SmartbuttonAdapter's static context, not from getActivity; anything
        // other than MainActivity is cast to DetailActivity.
        if (SmartbuttonAdapter.mContext instanceof MainActivity) {
            context = (MainActivity)SmartbuttonAdapter.mContext;
        } else {
            context = (DetailActivity)SmartbuttonAdapter.mContext;
        }



        // The host's progress indicator starts here and stops on a successful response.
        context.startIndicator();

        // Request body holds smart_button_id and message_id, both sent as strings.
        JsonObject requestObject = new JsonObject();
        requestObject.addProperty("smart_button_id", smartButtonId);
        requestObject.addProperty("message_id",message_id);

        ApiClient.getClient().create(ApiInterface.class).performPayment(requestObject).enqueue(new ApiCallback<ResponseBody>(context) {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                context.stopIndicator();
                try {
                    JSONObject jsonObject = new JSONObject(responseBody.string());
                    // The top-level success field is read first, and the flag and snackbar are
                    // then set again from payment.status.
                    if (jsonObject.optString("success").equalsIgnoreCase("true")) {
                        paymentSuccess = true;
                        BLEUtils.showSnackBar(edtChat,"Payment successful");
                    } else {
                        paymentSuccess = false;
                        BLEUtils.showSnackBar(edtChat,"Payment is failure");
                    }
                    JSONObject bodyObj = jsonObject.getJSONObject("payment");
                    // The flag's final value comes from payment.status; for example success true
                    // with status pending leaves paymentSuccess false.
                    if (bodyObj.getString("status").equalsIgnoreCase("succeeded")) {
                        paymentSuccess = true;
                        BLEUtils.showSnackBar(edtChat,"Payment successful");
                    } else {
                        paymentSuccess = false;
                        BLEUtils.showSnackBar(edtChat,"Payment is failure");
                    }

                    // Refreshes the chat and schedules a second refresh five seconds later, so the
                    // paid state and reply area update.
                    retrieveData(true);


                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
