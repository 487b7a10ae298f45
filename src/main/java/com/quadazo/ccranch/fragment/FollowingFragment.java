/*
 * Shows a list of community members and a horizontal row of smart buttons that switch which list
 * is shown. Whenever the screen resumes or is pulled to refresh, the list is reloaded in one of
 * four modes, checked in order: users tied to a smart button id, users the current user follows,
 * users following the current user, or the default following list. The smart button row is rebuilt
 * at the same times, first from one request and then from a second request that appends one button
 * per joined club. All list loads share the followingUsers list, the list adapter and the search
 * field, so each load clears all three before it starts.
 */
package com.quadazo.ccranch.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.FollowingUsersAdapter;
import com.quadazo.ccranch.adapter.SmartbuttonAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.interfaces.SmartButtonClickHandler;
import com.quadazo.ccranch.model.CommonResponse;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.model.FollowingUsersResponse;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.nordic.BLEUtils;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Acts as the list adapter's row listener, the pull-to-refresh listener and the smart button click
 * handler, so the adapters and the refresh layout call back into this fragment.
 */
public class FollowingFragment extends BaseFragment implements
    FollowingUsersAdapter.Listener, SwipeRefreshLayout.OnRefreshListener, SmartButtonClickHandler
{

  /**
   * Bundle key for the smart button id. When the argument holds a non-empty id, it outranks both
   * boolean modes everywhere the list is reloaded.
   */
  private static String SMART_BUTTON_ID = "smart-button_id";
  private static final String ISFOLLOWINGBYME =  "ISFOLLOWINGBYME";
  private static final String ISFOLLOWINGTOME =  "ISFOLLOWINGTOME";

  /**
   * Request code checked in onActivityResult; only a result carrying this code, RESULT_OK and a
   * non-null intent triggers a follow toggle.
   */
  private static final int REQUEST_CODE_UNFOLLOW_FRAGMENT = 1000;

  /**
   * Opts into options menu callbacks for this fragment.
   */
  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_following, container, false);
  }

  /**
   * Builds the fragment with no arguments, so every mode flag stays false and the default
   * following list is loaded.
   */
  public static FollowingFragment newInstance()
  {
    return new FollowingFragment();
  }

  /**
   * this function will return instance of class with SmartButtonID
   */
  public static FollowingFragment newInstance(String smartButtonID) {
    FollowingFragment followingFragment = new FollowingFragment();
    Bundle bundle = new Bundle();
    bundle.putString(SMART_BUTTON_ID, smartButtonID);
    followingFragment.setArguments(bundle);
    return followingFragment;
  }

  /**
   * Passing true for both flags behaves like passing only isFollowingbyMe, because every branch
   * tests that flag first.
   */
  public static FollowingFragment newInstance(boolean isFollowingbyMe,boolean isFollowingtome)
  {
    FollowingFragment followingFragment = new FollowingFragment();
    Bundle bundle = new Bundle();
    bundle.putBoolean(ISFOLLOWINGBYME, isFollowingbyMe);
    bundle.putBoolean(ISFOLLOWINGTOME, isFollowingtome);
    followingFragment.setArguments(bundle);
    return followingFragment;
  }

  @Override public void onStart() {
    super.onStart();
  }

  /**
   * View references and list state below are set in onViewCreated and reused by every loader and
   * callback.
   */
  private ListView usersListView;
  private TextView txtUserHint;
  /**
   * Holds the users currently shown. The smart button loader replaces this reference with the
   * response list, and later loads clear whatever list it then refers to.
   */
  private ArrayList<FollowingUser> followingUsers = new ArrayList<>();
  private FollowingUsersAdapter followingUsersAdapter;
  private UserPreferences userPreference;
  private SwipeRefreshLayout refreshLayout;
  /**
   * Mode selectors read once from the arguments in onViewCreated; they pick the endpoint in
   * onResume, onRefresh and after a follow toggle.
   */
  private String smartButtonId;
  private boolean isFollowingbyme = false;
  private boolean isFollowingtome = false;

  EditText edtSearch;
  EditText userSearchbtn;
  ImageView ivBackFromDetails;

  private RecyclerView rvSmartbutton;
  private SmartbuttonAdapter smartbuttonAdapter;
  /**
   * Backing list for the smart button row: two fixed buttons first, then the server's buttons,
   * then one button per joined club.
   */
  private List<SmartButtonModel.SmartButton> smartButtonModels = new ArrayList<>();

  /**
   * Wires the views, reads the mode arguments and installs listeners. No data is fetched here; the
   * first load happens in onResume, after this method has set the fields that load depends on.
   */
  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    RanchLifeApplication.getInstance().trackScreen(getActivity(), "Neighbors View");
    followingUsersAdapter = new FollowingUsersAdapter(getContext(), this);
    usersListView = (ListView) view.findViewById(R.id.fragment_following_listview);
    refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_following_refresh_layout);
    txtUserHint = (TextView) view.findViewById(R.id.txtUserHint);

    rvSmartbutton = view.findViewById(R.id.rvSmartbutton);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,false);
    rvSmartbutton.setLayoutManager(layoutManager);
    // The adapter starts with the still-empty button list and is given the filled list again after
    // the button requests finish.
    smartbuttonAdapter = new SmartbuttonAdapter(this, null,"Augmented Button", false);
    smartbuttonAdapter.fillList(smartButtonModels);
    rvSmartbutton.setAdapter(smartbuttonAdapter);

    refreshLayout.setColorSchemeResources(R.color.community_rose_color, R.color.feed_pink_color, R.color.orange);
    refreshLayout.setOnRefreshListener(FollowingFragment.this);

    userPreference = UserPreferences.getInstance();
    usersListView.setAdapter(followingUsersAdapter);

    ivBackFromDetails = view.findViewById(R.id.ivBackFromDetails);

    // With entries on the back stack, it pops the top entry immediately and then pops everything
    // down to and including the first entry. With an empty back stack, it starts MainActivity and
    // finishes the current activity.
    ivBackFromDetails.setOnClickListener(v -> {

      if(getActivity().getSupportFragmentManager().getBackStackEntryCount()> 0)
      {
        hideKeyboard();
        getActivity().getSupportFragmentManager().popBackStackImmediate();
        getActivity().getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }else {
        popFragment();
        getContext().startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
      }

      MainActivity.doublePressed = true;

    });

    userSearchbtn = (EditText) view.findViewById(R.id.open_now_nearby);

    // Reset first so a fragment created without arguments keeps a null id, and the id check in the
    // reload methods falls through to the boolean modes.
    smartButtonId = null;
    if(getArguments() != null)
    {
      smartButtonId = getArguments().getString(SMART_BUTTON_ID);
    }

    if(getArguments() != null)
    {
      isFollowingbyme = getArguments().getBoolean(ISFOLLOWINGBYME);
    }

    if(getArguments() != null)
    {
      isFollowingtome = getArguments().getBoolean(ISFOLLOWINGTOME);
    }

    // The hint text is set ahead of time for the followed-by-me mode, so it is ready if that list
    // comes back empty.
    if(isFollowingbyme)
    {
      txtUserHint.setVisibility(View.VISIBLE);
      txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_by_me));
    }

    // The search key only closes the keyboard. Filtering is done live by the text watcher added
    // after a list load.
    userSearchbtn.setOnEditorActionListener((v, actionId, event) -> {
      if(actionId == EditorInfo.IME_ACTION_SEARCH) {

        CommonUtils.closeKeyboardOnSearch(userSearchbtn, getContext());

        return true;
      }

      return false;
    });

  }

  /**
   * Receives a user back from a screen started with REQUEST_CODE_UNFOLLOW_FRAGMENT and toggles
   * following for that user.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
     super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE_UNFOLLOW_FRAGMENT && resultCode == Activity.RESULT_OK && data != null) {
       FollowingUser followingUser = data.getParcelableExtra("search");
       doFollowUnfollow(followingUser);
    }
  }

  /**
   * A row action either opens the member's detail screen (toMove true) or toggles following in
   * place (toMove false).
   */
  @Override public void onBtnEditClicked(final FollowingUser followingUser, final boolean toMove){
    if (toMove) {
      moveToNeighborDetailFragment(followingUser);
    } else {
      doFollowUnfollow(followingUser);
    }
  }

  /**
   * When the fragment is shown again after being hidden, the toolbar title is restored; hiding it
   * changes nothing.
   */
  @Override public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (!hidden) {
      setTitle(R.string.following);
    }
  }

  /**
   * Navigation is posted rather than run at once, so the push happens on a later pass of the
   * message queue and not inside the calling click handler.
   */
  private void moveToNeighborDetailFragment(FollowingUser followingUser) {
    final Fragment fragment = NeighborDetailFragment.newInstance(followingUser.getId());

    post(new Runnable() {
      @Override public void run() {
        pushFragment(fragment);
      }
    });
  }

  /**
   * Sends an empty JSON body to users/{id}/toggle_following. On success it reloads the list with
   * the same mode order as onResume, so the shown list reflects the new follow state. On failure
   * it only hides the loader, and the list stays as it was.
   */
  private void doFollowUnfollow(final FollowingUser followingUser) {
    MainActivity mainActivity = (MainActivity) getActivity();
    showLoader(true);

    ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
    String url = "users/" + followingUser.id + "/toggle_following";
    Call<CommonResponse> call = apiInterface.toggleUserFollowing(url, new JsonObject());

    call.enqueue(new ApiCallback<CommonResponse>((MainActivity) getActivity()) {
      @Override public void onSuccess(CommonResponse commonResponse) {
        showLoader(false);

        if(smartButtonId != null && !TextUtils.isEmpty(smartButtonId))
        {
          getSmartButtonsFollowingUsers(smartButtonId);
        }else if(isFollowingbyme){
          getFollowingUsers(true,false);
        }else if(isFollowingtome){
          getFollowingUsers(false,true);
        }else {
          getFollowingUsers(false, false);
        }
      }

      @Override public void onFailure(Call<CommonResponse> call, Throwable t) {
        super.onFailure(call, t);
        showLoader(false);
      }
    });
  }

  /**
   * Hides the logo title and toolbar on the host MainActivity, then reloads both the user list and
   * the smart buttons. Because this runs on every resume, returning from a detail screen always
   * refetches.
   */
  @Override public void onResume() {
    super.onResume();
    MainActivity mainActivity = (MainActivity) getActivity();
    mainActivity.showLogoTitle(false);
    mainActivity.showHideToolBar(false);
    if(smartButtonId != null && !TextUtils.isEmpty(smartButtonId))
    {
      getSmartButtonsFollowingUsers(smartButtonId);
    }else if(isFollowingbyme){
      getFollowingUsers(true,false);
    }else if(isFollowingtome){
      getFollowingUsers(false,true);
    }else {
      getFollowingUsers(false, false);
    }

    getSmartButtons();
  }

  /**
   * Loads users linked to a smart button. The full-screen loader is shown only when a
   * pull-to-refresh spinner is not already running, so the two indicators never show together for
   * this load.
   */
  private void getSmartButtonsFollowingUsers(String smartButtonId) {

    if(this.followingUsers.size()>0)
    {
       this.followingUsers.clear();
    }

    // Clearing the search text before the adapter is refilled keeps a stale filter from applying
    // to the new rows.
    this.followingUsersAdapter.clearUsers();
    this.userSearchbtn.getText().clear();

    MainActivity mainActivity = (MainActivity) getActivity();

    if(!this.refreshLayout.isRefreshing()) {
      showLoader(true);
    }

    ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
    Call<FollowingUsersResponse> call = apiInterface.getFollowingSmartButtonUsers(smartButtonId);

    call.enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity) getActivity()) {
      @Override public void onSuccess(FollowingUsersResponse followingUsersResponse) {

        //hide loader
        if(!refreshLayout.isRefreshing()) {
          showLoader(false);
        }

        if(refreshLayout.isRefreshing())
        {
          refreshLayout.setRefreshing(false);
        }

        // The response list is used as-is, without the removal of the current user that the other
        // loaders perform.
        followingUsers = followingUsersResponse.users;
        followingUsersAdapter.addUnFollowUsers(followingUsers);

        // An empty result hides the list and shows the hint, but the hint text is not changed
        // here, so it keeps whatever text was last set.
        if (followingUsers.size() > 0) {
          txtUserHint.setVisibility(View.GONE);
          refreshLayout.setVisibility(View.VISIBLE);
        } else {
          refreshLayout.setVisibility(View.GONE);
          txtUserHint.setVisibility(View.VISIBLE);
        }

      }

      @Override public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
        super.onFailure(call, t);

        if(!refreshLayout.isRefreshing()) {
          showLoader(false);
        }

        if(refreshLayout.isRefreshing())
        {
          refreshLayout.setRefreshing(false);
        }
      }
    });
  }

  /**
   * Turns on the spinner explicitly so the loaders see isRefreshing() as true and skip their own
   * full-screen loader, then reloads the list and the button row.
   */
  @Override public void onRefresh() {
    //pull refresh
    refreshLayout.setRefreshing(true);
    if(smartButtonId != null && !TextUtils.isEmpty(smartButtonId))
    {
      getSmartButtonsFollowingUsers(smartButtonId);
    }else if(isFollowingbyme){
      getFollowingUsers(true,false);
    }else if(isFollowingtome){
      getFollowingUsers(false,true);
    }else {
      getFollowingUsers(false, false);
    }

    getSmartButtons();
  }

  /**
   * Clears the button list before the request, then rebuilds it in a fixed order: the two member
   * buttons at positions 0 and 1, the server's "Users" smart buttons, and then club buttons
   * appended by getDynamicSBs.
   */
  private void getSmartButtons()
  {
    if(smartButtonModels.size()>0)
    {
      smartButtonModels.clear();
    }

    ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
    Call<SmartButtonModel> call = apiInterface
        .getSmartButtons("Users", "");
    call.enqueue(new ApiCallback<SmartButtonModel>((MainActivity) getActivity()) {
      @Override public void onSuccess(SmartButtonModel eventsResponse) {

          showLoader(false);
          // If the fragment is no longer visible when the reply arrives, nothing is added, and the
          // list stays empty until the next resume or refresh.
          if (isVisible()) {
            // These two buttons carry only a title. onSmartButtonClick recognises them by
            // comparing that title with the same string resources.
            SmartButtonModel.SmartButton followingButton = new SmartButtonModel().new SmartButton();
            followingButton.setTitle(getResources().getString(R.string.str_members_you_are_following));
            smartButtonModels.add(0, followingButton);

            SmartButtonModel.SmartButton followersButton = new SmartButtonModel().new SmartButton();
            followersButton.setTitle(getResources().getString(R.string.str_members_following_you));
            smartButtonModels.add(1, followersButton);

            // The adapter is refreshed here only when the server sent a button list; otherwise the
            // fixed buttons reach the adapter through getDynamicSBs when at least one club is
            // returned.
            if (eventsResponse.getSmartButtons() != null) {
              smartButtonModels.addAll(eventsResponse.getSmartButtons());
              smartbuttonAdapter.fillList(smartButtonModels);
            }

            //get dynamic SBs
            getDynamicSBs();
          }
      }

      @Override public void onFailure(Call<SmartButtonModel> call, Throwable t) {
        super.onFailure(call, t);
        showLoader(false);
      }
    });
  }

  /**
   * The parameters shadow the fields of the same names, so a smart button click can show a
   * different mode without changing what onResume and onRefresh reload later. The HUD cannot be
   * cancelled and is dismissed on every success or failure path.
   */
  private void getFollowingUsers(boolean isFollowingbyme,boolean isFollowingtome) {
    KProgressHUD kProgressHUD = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setBackgroundColor(R.color.white)
            .setMaxProgress(100)
            .setDimAmount(.5f)
            .setAnimationSpeed(2)
            .setCancellable(false).show();
    // Sets a fixed progress of 25 out of the maximum of 100 set above.
    kProgressHUD.setProgress(25);
    if(this.followingUsers.size()>0)
    {
      this.followingUsers.clear();
    }

    this.followingUsersAdapter.clearUsers();
    this.userSearchbtn.getText().clear();

    MainActivity mainActivity = (MainActivity) getActivity();
    ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
    Call<FollowingUsersResponse> call = null;
    // Both targeted endpoints take the current user's id as a string, with followed-by-me checked
    // first; with both flags false, the endpoint without an id is used.
    if(isFollowingbyme)
    {
       call = apiInterface.getFollowingByMeUsers(String.valueOf(userPreference.getUserId()));
    }else if(isFollowingtome){
      call = apiInterface.getFollowingToMeUsers(String.valueOf(userPreference.getUserId()));
    }
    else {
       call = apiInterface.getFollowingUsers();
    }

    call.enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity) getActivity()) {
      @Override public void onSuccess(FollowingUsersResponse followingUsersResponse) {

        if(refreshLayout.isRefreshing())
        {
          refreshLayout.setRefreshing(false);
        }

        // Drops the current user from the results by comparing ids with the stored user id, so the
        // user never appears in their own list.
        for(FollowingUser followingUserTemp : followingUsersResponse.users){
          if (followingUserTemp.getId() != UserPreferences.getInstance().getUserId()) {
            followingUsers.add(followingUserTemp);
          }
        }

        followingUsersAdapter.addUnFollowUsers(followingUsers);

        // Filters the adapter on every keystroke using the field's full current text.
        userSearchbtn.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(followingUsersAdapter != null){

              followingUsersAdapter.getFilter().filter(userSearchbtn.getText().toString());
            }
          }

          @Override
          public void afterTextChanged(Editable s) {

          }
        });
        try {
          // The hint text depends on the parameter mode: followed-by-me and following-me each set
          // their own message when the list is empty, while the default mode shows the hint with
          // its existing text.
          if (isFollowingbyme || isFollowingtome) {
            if (isFollowingbyme) {
              if (followingUsers.size() > 0) {
                txtUserHint.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);

              } else {
                refreshLayout.setVisibility(View.GONE);
                txtUserHint.setVisibility(View.VISIBLE);
                txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_by_me));
              }
            } else if (isFollowingtome) {
              if (followingUsers.size() > 0) {
                txtUserHint.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);

              } else {
                refreshLayout.setVisibility(View.GONE);
                txtUserHint.setVisibility(View.VISIBLE);
                txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_to_me));
              }
            }
          } else {
            if (followingUsers.size() > 0) {
              txtUserHint.setVisibility(View.GONE);
              refreshLayout.setVisibility(View.VISIBLE);

            } else {
              refreshLayout.setVisibility(View.GONE);
              txtUserHint.setVisibility(View.VISIBLE);

            }
          }

          // Also hides the list whenever the result is null or empty, whichever mode branch ran
          // above.
          if(followingUsers == null || followingUsers.isEmpty()){
            refreshLayout.setVisibility(View.GONE);
            txtUserHint.setVisibility(View.VISIBLE);
          }

          // Dismissed inside both the try and the catch, so an exception while updating views
          // still removes the blocking HUD.
          kProgressHUD.dismiss();
        }catch (Exception e)
        {
          e.printStackTrace();
          kProgressHUD.dismiss();
        }
      }

      @Override public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
        super.onFailure(call, t);
        kProgressHUD.dismiss();
        if(refreshLayout.isRefreshing())
        {
          refreshLayout.setRefreshing(false);
        }
      }
    });
  }

  /**
   * Opens a full-screen dialog that lists the given users with its own adapter, separate from the
   * fragment's list adapter. Picking a row closes the dialog and opens that member's detail
   * screen.
   */
  private void openSearchPopup(final ArrayList<FollowingUser> followingUsers) {

    final Dialog  alertDialog = new Dialog(getContext());
    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    alertDialog.setContentView(R.layout.dialog_search_neighbors);

    ViewGroup.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

    Window dialogWindow = alertDialog.getWindow();
    dialogWindow.setAttributes((WindowManager.LayoutParams) layoutParams);
    // A translucent background colour with the dim flag cleared lets the screen behind show
    // through without being darkened.
    dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#a0ffffff")));
    dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    edtSearch = (EditText)alertDialog.findViewById( R.id.view_search_edt_search );
    ListView rvSearchNeighbor = alertDialog.findViewById(R.id.rv_search_neighbor);
    ImageView ivClose = (ImageView) alertDialog.findViewById(R.id.view_img_close);

    final FollowingUsersAdapter followingUsersAdapter = new FollowingUsersAdapter(getContext(), new FollowingUsersAdapter.Listener() {
      @Override
      public void onBtnEditClicked(FollowingUser followingUser, boolean toMove) {
        alertDialog.dismiss();
        moveToNeighborDetailFragment(followingUser);
      }
    });

    followingUsersAdapter.addUnFollowUsers(followingUsers);

    rvSearchNeighbor.setAdapter(followingUsersAdapter);

    ivClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         alertDialog.dismiss();
      }
    });

    // An action mode callback that refuses to create a mode, together with the two setters below,
    // turns off text selection and the copy or paste menu in the search field.
    edtSearch.setCustomSelectionActionModeCallback( new ActionMode.Callback() {
      @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
      }

      @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
      }

      @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
      }

      @Override public void onDestroyActionMode(ActionMode mode) {}
    } );

    edtSearch.setLongClickable( false );
    edtSearch.setTextIsSelectable( false );

    edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
          if(followingUsersAdapter != null){

            // A non-empty query filters the dialog's list; an empty query refills the adapter with
            // the full list passed in and re-attaches it.
            if(!v.getText().toString().equalsIgnoreCase(""))
            {
              followingUsersAdapter.getFilter().filter(v.getText().toString());
            }else{

              followingUsersAdapter.addUnFollowUsers(followingUsers
              );
              rvSearchNeighbor.setAdapter(followingUsersAdapter);
            }

            hideKeyboard();

          }
          return true;
        }
        return false;
      }
    });

    alertDialog.show();
  }

  /**
   * Routes a button by what it is. The two fixed member buttons are matched by title, ignoring
   * case, and switch the list mode for this load only. Club buttons are matched by the type
   * "club:details" and load that club's members. Any other button goes to SmartButtonEventHandler.
   * The keyboard is hidden in every case.
   */
  @Override
  public void onSmartButtonClick(SmartButtonModel.SmartButton smartButton) {

    if (smartButton != null && smartButton.getTitle().equalsIgnoreCase(getResources().getString(R.string.str_members_you_are_following))) {
      getFollowingUsers(true, false);
    } else if (smartButton != null && smartButton.getTitle().equalsIgnoreCase(getResources().getString(R.string.str_members_following_you))) {
      getFollowingUsers(false, true);
    } else if (smartButton != null && smartButton.getType().equalsIgnoreCase("club:details"))
    {
      // The club id is passed as a string, e.g. id 42 becomes "42".
      callGetFilterUsersByClub(String.valueOf(smartButton.getId()));
    }
    else {
      SmartButtonEventHandler smartButtonEventHandler = new SmartButtonEventHandler(PADetailsFragment.class.getSimpleName(), getActivity(), smartButton, this);
      smartButtonEventHandler.handleEvents(null);
    }

    hideKeyboard();
  }

  /**
   * Any exception is printed and swallowed, for example when getView() returns null because the
   * view is gone, so the caller continues either way.
   */
  private void hideKeyboard() {
    try {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Loads the users belonging to the given club.
   * @param clubId
   */
  private void callGetFilterUsersByClub(String clubId)
  {
    showLoader(true);
    if(this.followingUsers.size()>0)
    {
      this.followingUsers.clear();
    }

    this.userSearchbtn.getText().clear();
    this.followingUsersAdapter.clearUsers();

    ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
    Call<FollowingUsersResponse> call = apiInterface.filterUsersByClub(clubId);

    call.enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity) getActivity()) {
      @Override public void onSuccess(FollowingUsersResponse apiResponse) {

        showLoader(false);

        if(refreshLayout.isRefreshing())
        {
          refreshLayout.setRefreshing(false);
        }

        // A null or empty user list shows a "No record found." snackbar instead, and the list area
        // keeps its current visibility.
        if(apiResponse.users != null && apiResponse.users.size() > 0) {

          // Removes the current user from the club members by id, as in getFollowingUsers.
          for (FollowingUser followingUserTemp : apiResponse.users) {
            if (followingUserTemp.getId() != UserPreferences.getInstance().getUserId()) {
              followingUsers.add(followingUserTemp);
            }
          }

          followingUsersAdapter.addUnFollowUsers(followingUsers);

          userSearchbtn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              if (followingUsersAdapter != null) {

                followingUsersAdapter.getFilter().filter(userSearchbtn.getText().toString());
              }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
          });
          try {
            // The hint handling reads the fragment's mode fields, not a club mode, so the
            // empty-list message follows the mode the fragment was created with.
            if (isFollowingbyme || isFollowingtome) {
              if (isFollowingbyme) {
                if (followingUsers.size() > 0) {
                  txtUserHint.setVisibility(View.GONE);
                  refreshLayout.setVisibility(View.VISIBLE);

                } else {
                  refreshLayout.setVisibility(View.GONE);
                  txtUserHint.setVisibility(View.VISIBLE);
                  txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_by_me));
                }
              } else if (isFollowingtome) {
                if (followingUsers.size() > 0) {
                  txtUserHint.setVisibility(View.GONE);
                  refreshLayout.setVisibility(View.VISIBLE);

                } else {
                  refreshLayout.setVisibility(View.GONE);
                  txtUserHint.setVisibility(View.VISIBLE);
                  txtUserHint.setText(getActivity().getResources().getString(R.string.neighbour_follow_to_me));
                }
              }
            } else {
              if (followingUsers.size() > 0) {
                txtUserHint.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);

              } else {
                refreshLayout.setVisibility(View.GONE);
                txtUserHint.setVisibility(View.VISIBLE);

              }
            }

            if (followingUsers == null || followingUsers.isEmpty()) {
              refreshLayout.setVisibility(View.GONE);
              txtUserHint.setVisibility(View.VISIBLE);
            }


          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          BLEUtils.showSnackBar(ivBackFromDetails, "No record found.");
        }
      }

      @Override public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
        super.onFailure(call, t);
        showLoader(false);
        if(refreshLayout.isRefreshing())
        {
          refreshLayout.setRefreshing(false);
        }
      }
    });
  }

  /**
   * Adds a members button for each club the user has joined.
   */
  private void getDynamicSBs()
  {
    ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
    Call<JsonObject> call = apiInterface.clubsJoined();
    call.enqueue(new ApiCallback<JsonObject>((MainActivity) getActivity()) {
      @Override public void onSuccess(JsonObject paResponse) {
        showLoader(false);
        JsonArray  clubs =  paResponse.getAsJsonArray("clubs") ;
        // The adapter is refreshed only when at least one club is returned; with no clubs, the
        // buttons already on the list are left unchanged.
        if(clubs.size()>0) {
        Gson gson = new Gson();
        for(int i=0; i< clubs.size(); i++) {
          JsonObject jsonObject = clubs.get(i).getAsJsonObject();
          OPA clubDeatis = gson.fromJson(jsonObject, OPA.class);
          SmartButtonModel.SmartButton clubButton = new SmartButtonModel().new SmartButton();
          clubButton.setTitle(clubDeatis.name  +" - Members");
          clubButton.setId(clubDeatis.id);
          clubButton.setType(clubDeatis.type);
          smartButtonModels.add(clubButton);

        }
          smartbuttonAdapter.fillList(smartButtonModels);
      }
    }
      @Override public void onFailure(Call<JsonObject> call, Throwable t) {
        super.onFailure(call, t);
        showLoader(false);
      }
    });


  }

}
