/*
 * Shows one neighbor's profile and a row of action buttons, given that neighbor's user id in the
 * arguments. Once the view exists, three requests run in a chain: the user detail fills the name,
 * contact and picture views, then the following list finds this neighbor to learn whether they are
 * followed, then the smart buttons are fetched and shown after a locally made follow or unfollow
 * button. Taps on phone and address open the dialer or a map from the stored detail response. The
 * follow button toggles following and closes the screen.
 */
package com.quadazo.ccranch.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.SmartbuttonAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.interfaces.SmartButtonClickHandler;
import com.quadazo.ccranch.model.CommonResponse;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.model.FollowingUsersResponse;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.model.UserResponse;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit2.Call;

public class NeighborDetailFragment extends BaseFragment implements SmartButtonClickHandler {

    /**
     * Key under which newInstance stores the neighbor's user id; onCreate reads it back with the
     * same key.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    @BindView(R.id.imageView3)
    ImageView imageView3;
    @BindView(R.id.txtFirstName)
    TextView txtFirstName;
    @BindView(R.id.txtLastName)
    TextView txtLastName;
    @BindView(R.id.txtPhone)
    TextView txtPhone;
    @BindView(R.id.txtEmail)
    TextView txtEmail;
    @BindView(R.id.txtAddress)
    TextView txtAddress;
    Unbinder unbinder;
    /**
     * Id of the neighbor shown; stays 0 if the fragment has no arguments, and is used both for the
     * detail request and to pick the match from the following list.
     */
    private int followingUserId;
    /**
     * Entry from the following list whose id equals followingUserId; stays null until
     * getFollowingUsers finds one, and it decides the follow button's title.
     */
    private FollowingUser followingUser;
    /**
     * After each successful button fetch, index 0 holds the follow or unfollow button and the
     * server's buttons come after it.
     */
    private ArrayList<SmartButtonModel.SmartButton> smartButtonModels = new ArrayList<>();
    private ArrayList<FollowingUser> followingUsers = new ArrayList<>();
    private RecyclerView rvSmartbutton;
    private SmartbuttonAdapter smartbuttonAdapter;

    @BindView(R.id.txtPhoneLable)
    TextView txtPhoneLable;
    @BindView(R.id.txtEmailLable)
    TextView txtEmailLable;
    @BindView(R.id.txtAddressLable)
    TextView txtAddressLable;

    /**
     * Last user detail response; null until getUserData succeeds, and read by the phone and
     * address click handlers.
     */
    private UserResponse userResponse;

    public NeighborDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the id in the arguments so it survives the system recreating the fragment.
     */
    public static NeighborDetailFragment newInstance(int id) {
        NeighborDetailFragment fragment = new NeighborDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            followingUserId = getArguments().getInt(ARG_PARAM1);
        }
    }

    /**
     * Second step of the chain: keeps the first non-null entry whose id matches, e.g. with
     * followingUserId 7 the entry with id 7, then moves on to the buttons whether or not a match
     * was found.
     */
    private void getFollowingUsers() {
        if (followingUsers.size() > 0)
            followingUsers.clear();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        retrofit2.Call<FollowingUsersResponse> call = apiInterface.getFollowingUsers();
        call.enqueue(new ApiCallback<FollowingUsersResponse>((MainActivity) getActivity()) {

            @Override
            public void onSuccess(FollowingUsersResponse followingUsersResponse) {
                followingUsers = followingUsersResponse.users;
                for (FollowingUser user : followingUsers) {
                    if (user != null) {
                        if (user.id == followingUserId) {
                            followingUser = user;
                            break;
                        }
                    }
                }

                getSmartButtons();
            }

            @Override
            public void onFailure(Call<FollowingUsersResponse> call, Throwable t) {
                super.onFailure(call, t);
                t.printStackTrace();
            }
        });
    }

    private void getSmartButtons() {
        if (smartButtonModels.size() > 0)
            smartButtonModels.clear();

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        // Shown here and hidden in both callbacks, so the loader stays up only while this request
        // is pending.
        showLoader(true);
        Call<SmartButtonModel> call = apiInterface.getSmartButtons("User", "");
        call.enqueue(new ApiCallback<SmartButtonModel>((MainActivity) getActivity()) {

            @Override
            public void onSuccess(SmartButtonModel smartButtonModel) {
                showLoader(false);

                SmartButtonModel model = new SmartButtonModel();
                SmartButtonModel.SmartButton button = model.new SmartButton();

                // A followed neighbor gets the unfollow text and any other the follow text;
                // getContext is checked because the response can arrive after the fragment is
                // detached, when getResources would throw.
                if (followingUser != null && getContext() != null) {
                    if (followingUser.isFollowed)
                        button.setTitle(getResources().getString(R.string.str_unfollow_neighbor));
                    else
                        button.setTitle(getResources().getString(R.string.str_follow_neighbors));
                }

                // Inserted at index 0 so the follow button comes first in the horizontal row.
                smartButtonModels.add(0, button);

                if (smartButtonModel.getSmartButtons() != null) {
                    smartButtonModels.addAll(smartButtonModel.getSmartButtons());
                    smartbuttonAdapter.fillList(smartButtonModels);
                }
            }

            @Override
            public void onFailure(Call<SmartButtonModel> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_neighbor_detail, container, false);
        // Binds the @BindView fields and the @OnClick handler to this view; the returned Unbinder
        // is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Neighbors Detail View");
        rvSmartbutton = view.findViewById(R.id.rvSmartbutton);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvSmartbutton.setLayoutManager(layoutManager);
        smartbuttonAdapter = new SmartbuttonAdapter(this, null, "Augmented Button",false);
        // Filled with the still-empty list so the row exists before the requests finish;
        // getSmartButtons refills it at the end of the chain.
        smartbuttonAdapter.fillList(smartButtonModels);
        rvSmartbutton.setAdapter(smartbuttonAdapter);

        // Starts the chain detail, following list, buttons; each step is launched from the
        // previous step's success callback, so a failure stops the later steps.
        getUserData();

        ImageView ivBackFromHistory = view.findViewById(R.id.ivBackFromDetails);
        ivBackFromHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
                // Leaving by the arrow lets a guarded button ("Text the Board") be pressed again.
                SmartButtonEventHandler.isSmartButtonPressed = true;
            }
        });
    }

    private void getUserData() {
        MainActivity mainActivity = (MainActivity) getActivity();
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        retrofit2.Call<UserResponse> call = apiInterface.getUserDetail(String.valueOf(followingUserId));
        // ApiCallback takes the host cast to MainActivity, so the requests here need a
        // MainActivity host.
        call.enqueue(new ApiCallback<UserResponse>((MainActivity) getActivity()) {

            @Override
            public void onSuccess(UserResponse followingUsersResponse) {
                try {
                    showLoader(false);
                    setUserData(followingUsersResponse);
                    // Stored only after setUserData returns; if setUserData throws, the catch
                    // leaves the previous value in place.
                    userResponse = followingUsersResponse;
                } catch (Exception e) {
                    e.printStackTrace();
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
     * Empty first or last names leave the layout's text untouched, while an empty phone, email or
     * address hides both the value and its label; e.g. a user with no phone shows neither txtPhone
     * nor txtPhoneLable.
     */
    private void setUserData(UserResponse followingUsersResponse) {
        if (!TextUtils.isEmpty(followingUsersResponse.users.firstName))
            txtFirstName.setText(followingUsersResponse.users.firstName);
        if (!TextUtils.isEmpty(followingUsersResponse.users.lastName))
            txtLastName.setText(followingUsersResponse.users.lastName);
        if (!TextUtils.isEmpty(followingUsersResponse.users.phone)) {
            txtPhone.setText(followingUsersResponse.users.phone);
        } else {
            txtPhone.setVisibility(View.GONE);
            txtPhoneLable.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(followingUsersResponse.users.email)) {
            txtEmail.setText(followingUsersResponse.users.email);
        } else {
            txtEmail.setVisibility(View.GONE);
            txtEmailLable.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(followingUsersResponse.users.address)) {
            txtAddress.setText(followingUsersResponse.users.address);

        } else {
            txtAddress.setVisibility(View.GONE);
            txtAddressLable.setVisibility(View.GONE);
        }

        // Picasso loads the picture asynchronously, shrinking images larger than 512 by 512 and
        // leaving smaller ones at their size, with the launcher icon shown until it arrives.
        if (!TextUtils.isEmpty(followingUsersResponse.users.picture)) {
            Picasso.get().load(String.format("%s", followingUsersResponse.users.picture))
                    .resize(512, 512).onlyScaleDown()
                    .placeholder(R.mipmap.ic_launcher).into(imageView3);
        }

        // Called here, after the views are filled, to continue the chain with the following list.
        getFollowingUsers();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the title and turns on the up arrow through the app's FragmentActivity; the cast
        // requires the host to be of that type.
        setTitle(getResources().getString(R.string.str_title_neighbor_detail));
        ((FragmentActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the app a guarded button started (the SMS app), its button may be pressed again.
        SmartButtonEventHandler.isSmartButtonPressed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views once the view is gone; calling unbind a second time would throw.
        unbinder.unbind();
    }


    /**
     * Phone opens the dialer and address opens a map; both read userResponse, so a tap before the
     * detail loads ends in the caught exception.
     */
    @OnClick({R.id.txtAddress, R.id.txtPhone, R.id.txtEmail})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.txtAddress:
                try {
                    // The address is appended to a maps web query as it is, and the view intent
                    // goes to whatever app handles that URL.
                    String uri = "http://maps.google.co.in/maps?q=" + userResponse.users.address;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    getActivity().startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.txtPhone:
                callNumber();
                break;
        }
    }

    /**
     * Posts an empty JSON body to users/<id>/toggle_following, e.g. users/7/toggle_following; on
     * success the screen is popped rather than updated in place.
     */
    private void doFollowUnfollow(final String id) {

        MainActivity mainActivity = (MainActivity) getActivity();

        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<CommonResponse> call = apiInterface.toggleUserFollowing("users/" + id + "/toggle_following", new JsonObject());
        call.enqueue(new ApiCallback<CommonResponse>((MainActivity) getActivity()) {

            @Override
            public void onSuccess(CommonResponse response) {
                showLoader(false);
                popFragment();
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    /**
     * ACTION_DIAL only puts the number in the dialer, so no call permission is needed; a missing
     * detail response or dialer app lands in the catch.
     */
    private void callNumber() {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + userResponse.users.phone));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * SMARTBUTTON CLICK HANDLER
     * */
    @Override
    public void onSmartButtonClick(SmartButtonModel.SmartButton button) {
        // Titles are compared with the string resources, so the follow button is recognized by its
        // text and not by a type; the follow button left without a title matches neither.
        if (button != null
                && (getContext().getResources().getString(R.string.str_follow_neighbors).equalsIgnoreCase(button.getTitle())
                        || getContext().getResources().getString(R.string.str_unfollow_neighbor).equalsIgnoreCase(button.getTitle()))) {
            // The follow button is handled here and never reaches SmartButtonEventHandler.
            doFollowUnfollow(String.valueOf(followingUser.getId()));
            return;
        }

        // Every other button goes to SmartButtonEventHandler with this class's simple name and
        // this fragment as the handler.
        new SmartButtonEventHandler(NeighborDetailFragment.class.getSimpleName(), getActivity(), button, this)
                .handleEvents(null);
    }
}
