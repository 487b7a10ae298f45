/*
 * Shows the check-in screen: the user's profile header, a list of nearby places, linked family
 * members and community passes, plus a confirm button that sends the check-in. The data comes from
 * newInstance, which stores it in static fields rather than fragment arguments. onViewCreated
 * reads those fields to build the adapters. The chosen place, pass and family members are held in
 * static fields of the three adapters. callCheckInUsers reads those fields to build the JSON
 * request body and clears them after a successful check-in. The origin string given to newInstance
 * decides where both the back button and a finished check-in lead.
 */
package com.quadazo.ccranch.checkin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.fragment.BaseFragment;
import com.quadazo.ccranch.model.CheckinNearyByPlacesModel;
import com.quadazo.ccranch.model.CheckinResModel;
import com.quadazo.ccranch.model.ConditionalRolesResModel;
import com.quadazo.ccranch.model.LinkedFamilyMembersModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;

import retrofit2.Call;

public class CheckInFragment extends BaseFragment {
    private static final String TAG = CheckInFragment.class.getSimpleName();
    /**
     * These static lists are filled by newInstance and shared by every instance. They start empty,
     * so a fragment created without newInstance shows no places.
     */
    public static ArrayList<CheckinNearyByPlacesModel.placesList> lsPlaces=new ArrayList<>();
    public static ArrayList<LinkedFamilyMembersModel.UsersList> lsFamilyMembers=new ArrayList<>();
    public static ArrayList<ConditionalRolesResModel.ConditionalRolesData> lsRoles=new ArrayList<>();
    private TextView subTitletext,titlename,userAddress,tvMobIdInfo;
    /**
     * Origin tag from newInstance that chooses the navigation: HOME_CHECKIN pops this fragment,
     * and SIDE_MENU_SETTING starts MainActivity.
     */
    private static String  isSettingText;
    private EditText subTitleTextView;
    private EditText titleTextView;
    private LinearLayout llNearyByLocation,llFamilyMembers,llPasses,llSuspendedAccount;
    private RoundedImageView profileImageView;
    FamilyMembersAdapter mFamiylMembersAdapter;
    NearbyPlacesAdapter mNearbyAdapter;
    CommunityPassesAdapter mPassesAdapter;
    ImageView img_pro;
    private UserPreferences preferences;
    Context context;

    public CheckInFragment() {

    }

    /**
     * Writes its arguments to static fields instead of a Bundle. They therefore belong to the
     * class, not to the returned fragment, and the next call replaces them.
     */
    public static CheckInFragment newInstance(String place, ArrayList<CheckinNearyByPlacesModel.placesList> lsNearyBy, ArrayList<LinkedFamilyMembersModel.UsersList> lsFamilyMembership, ArrayList<ConditionalRolesResModel.ConditionalRolesData> lsRoleId) {
        CheckInFragment fragment = new CheckInFragment();
        isSettingText = place;
        lsPlaces =  lsNearyBy;
        lsFamilyMembers =  lsFamilyMembership;
        lsRoles =  lsRoleId;
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.check_in_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RanchLifeApplication.getInstance().trackScreen(getActivity(),"CheckIn View");
        preferences = UserPreferences.getInstance();
        context = getActivity();

        subTitleTextView = view.findViewById(R.id.fragment_setting_tv_subtitle);
        subTitletext = view.findViewById(R.id.txt_lastname);
        titlename = view.findViewById(R.id.txt_name);
        titleTextView = view.findViewById(R.id.fragment_setting_tv_title);
        profileImageView = view.findViewById(R.id.fragment_setting_iv_image);
        llNearyByLocation = view.findViewById(R.id.llNearyByLocation);
        llFamilyMembers = view.findViewById(R.id.llFamilyMembers);
        RecyclerView rvPlaces = view.findViewById(R.id.rvPlaces);
        RecyclerView rvFamily = view.findViewById(R.id.rvFamily);
        userAddress=view.findViewById(R.id.address);
        MaterialButton btConfirm=view.findViewById(R.id.btConfirmCheckin);
        img_pro=view.findViewById(R.id.profile_img);
        llPasses = view.findViewById(R.id.llPasses);
        RecyclerView rvPass = view.findViewById(R.id.rvPass);
        llSuspendedAccount = view.findViewById(R.id.llSuspendedAccount);
        tvMobIdInfo = view.findViewById(R.id.tvMobIdInfo);

        // Name and surname first show as plain text. A tap hides the text and reveals the
        // EditText, which setProfileView has already filled with the same value.
        subTitletext.setOnClickListener(v -> {
            subTitletext.setVisibility(View.GONE);
            subTitleTextView.setVisibility(View.VISIBLE);
        });

        titlename.setOnClickListener(v -> {
            titlename.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
        });

        // An origin other than the two known tags sets doublePressed without navigating anywhere.
        view.findViewById(R.id.ivBackFromDetails).setOnClickListener(v -> {
            if (isSettingText.equals("HOME_CHECKIN")) {
                popFragment();
            } else if (isSettingText.equals("SIDE_MENU_SETTING")) {
                startActivity(new Intent(getActivity(), MainActivity.class));

            }
            MainActivity.doublePressed = true;
        });

        String profile = preferences.getProfilePicture();

        // TextUtils.isEmpty treats both null and "" as no picture, and either case falls back to
        // the plain profile image view.
        if (!TextUtils.isEmpty(profile)) {
            // resize with onlyScaleDown shrinks images larger than 512x512 and leaves smaller ones
            // at their own size. The grey colour shows while the image loads.
            Picasso.get()
                    .load(String.format("%s", profile))
                    .resize(512, 512)
                    .onlyScaleDown()
                    .placeholder(R.color.grey)
                    .into(profileImageView);

            profileImageView.setVisibility(View.VISIBLE);
            img_pro.setVisibility(View.GONE);
        } else {
            img_pro.setVisibility(View.VISIBLE);
            profileImageView.setVisibility(View.GONE);
        }

        setProfileView();



        // All sections start hidden. Only the places section depends on its list having rows; the
        // family and passes sections are made visible even when their lists are empty.
        llNearyByLocation.setVisibility(View.GONE);
        llFamilyMembers.setVisibility(View.GONE);
        // Selection state lives in static adapter fields that callCheckInUsers reads. It is reset
        // here so a choice from an earlier visit is not carried over; 0 means nothing is chosen.
        NearbyPlacesAdapter.selectedPlaceId = 0;
        CommunityPassesAdapter.selectedPass = 0;
        if(lsPlaces.size()>0){
            llNearyByLocation.setVisibility(View.VISIBLE);
            mNearbyAdapter = new NearbyPlacesAdapter(getActivity(), lsPlaces);
            rvPlaces.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            rvPlaces.setAdapter(mNearbyAdapter);
        }

        llFamilyMembers.setVisibility(View.VISIBLE);
        if(lsFamilyMembers != null) {
            if (lsFamilyMembers.size() > 0) {
                // The shared family selection is cleared only when there are members to list.
                FamilyMembersAdapter.lsSelectedFmailyMembersId.clear();
                mFamiylMembersAdapter = new FamilyMembersAdapter(getActivity(), lsFamilyMembers);
                rvFamily.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                rvFamily.setAdapter(mFamiylMembersAdapter);
            }
        }

        llPasses.setVisibility(View.VISIBLE);
        if(lsRoles != null){
            if(lsRoles.size()>0){
                mPassesAdapter = new CommunityPassesAdapter(getActivity(), lsRoles,false);
                rvPass.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                rvPass.setAdapter(mPassesAdapter);
            }
        }

        // A check-in needs a chosen place (an id above 0). The pass and family members are
        // optional.
        btConfirm.setOnClickListener(v -> {
            if(NearbyPlacesAdapter.selectedPlaceId>0){
                try {
                    callCheckInUsers();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                CommonUtils.showToastDialog( getContext().getString(R.string.plz_select_option), getContext());
            }

        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the fragment is hosted by MainActivity and fails under any other
        // activity.
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(false);
        activity.showHideToolBar(false);
    }

    private void setProfileView() {
        titleTextView.setText(preferences.getName());
        titlename.setText(preferences.getName());
        subTitleTextView.setText(preferences.getSurname());
        subTitletext.setText(preferences.getSurname());
        userAddress.setText(preferences.getAddress());
        // The background colour marks the account state: dark red when suspended, green otherwise.
        if(preferences.getSuspendedAccount()){
            llSuspendedAccount.setBackgroundResource(R.drawable.bg_corner_radius_one_side_dark_red);
        } else {
            llSuspendedAccount.setBackgroundResource(R.drawable.bg_corner_radius_one_side_green);
        }
        // The selected state is what lets a marquee-ellipsized TextView scroll its text.
        tvMobIdInfo.setSelected(true);
        tvMobIdInfo.setText(preferences.getMobIdInfo());

    }

    /**
     * Shows a non-cancellable progress dialog, builds the request body from the adapters' static
     * selections, and sends it. On a "Thank you" reply it resets those selections, shows a
     * thank-you dialog and then navigates back according to the origin tag.
     */
    private void callCheckInUsers() throws JSONException {
        KProgressHUD progressDialog = KProgressHUD.create(getContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(R.color.white)
                .setMaxProgress(100)
                .setDimAmount(0.5f)
                .setAnimationSpeed(2)
                .setCancellable(false)
                .show();
        progressDialog.setProgress(25);
        progressDialog.show();

        JsonObject jsonObject = new JsonObject();
        // Ids are sent as strings. Place 12 with pass 4 gives place_id "12" and
        // conditional_user_role_id "4". With no pass chosen (0), the role id is sent as an empty
        // string.
        jsonObject.addProperty("place_id", String.valueOf(NearbyPlacesAdapter.selectedPlaceId));
        if(CommunityPassesAdapter.selectedPass>0)
            jsonObject.addProperty("conditional_user_role_id", String.valueOf(CommunityPassesAdapter.selectedPass));
        else
            jsonObject.addProperty("conditional_user_role_id","");

        JsonArray lsarry = new JsonArray();
        // Copies the shared member ids in selection order. If no members are selected, an empty
        // family_member_ids array is sent.
        for(int i = 0; i< FamilyMembersAdapter.lsSelectedFmailyMembersId.size(); i++)
        {
            lsarry.add(FamilyMembersAdapter.lsSelectedFmailyMembersId.get(i));
        }
        jsonObject.add("family_member_ids", lsarry);

        ApiInterface restApi = ApiClient.getClient().create(ApiInterface.class);
        // ApiCallback receives the context cast to MainActivity, so this call also needs that
        // activity as host.
        restApi.checkinUsers(jsonObject).enqueue(new ApiCallback<CheckinResModel>((MainActivity) getContext()) {

            @Override
            public void onSuccess(CheckinResModel response) {
                progressDialog.dismiss();
                // Only a reply titled "Thank you", in any letter case, counts as a completed
                // check-in. Any other title only closes the progress dialog, with no message and
                // no reset.
                if(response.getTitle().equalsIgnoreCase("Thank you")) {
                    // Clears all three shared selections so that the next check-in starts empty.
                    NearbyPlacesAdapter.selectedPlaceId = 0;
                    CommunityPassesAdapter.selectedPass = 0;
                    FamilyMembersAdapter.lsSelectedFmailyMembersId.clear();
                    CommonUtils.showToastDialog( requireContext().getString(R.string.check_in_thank_you), getContext(), 8000L);
                    // Navigation waits 3 seconds while the 8-second thank-you dialog is showing.
                    // The isAdded check skips it if the fragment was detached during the wait.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (!isAdded()) return;
                        if (isSettingText.equals("HOME_CHECKIN")) {
                            popFragment();
                        }else if (isSettingText.equals("SIDE_MENU_SETTING")) {
                            startActivity(new Intent(getActivity(), MainActivity.class));
                        }
                        MainActivity.doublePressed = true;
                    }, 3000);
                }
            }

            @Override
            public void onFailure(Call<CheckinResModel> call, Throwable error) {
                progressDialog.dismiss();
                // Closes the dialog first, then leaves error reporting to ApiCallback's own
                // handling.
                super.onFailure(call, error);
            }
        });
    }

}
