/*
 * Shows a vertical list of places or clubs loaded from the server, and picks one of five requests
 * from the fragment arguments. The factory methods put the label, the smart-button flag and id,
 * the title and the menu id into the arguments, and onCreate reads them back. onViewCreated binds
 * an adapter to opaList and starts the request. setList then refills that same list from the
 * response and switches between the list and the empty message. While this fragment is resumed
 * inside MainActivity, it stores that activity in the static mainActivity.
 */
package com.quadazo.ccranch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.DetailActivity;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.ParkAndAmenitiesAdapter;
import com.quadazo.ccranch.model.DetailViewsModel;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.model.SmartButtonClickedModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.ui.CustomFonts.TextViewRegular;
import com.quadazo.ccranch.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * The list of parks and amenities, clubs, joined clubs, the places a place-listing smart button
 * lists, or the places of a custom place menu. Each row opens its PADetailsFragment (through
 * adapter/ParkAndAmenitiesAdapter).
 */
public class PAFragment extends BaseFragment {

    /**
     * Argument keys. Each factory sets only some of them, and onCreate falls back to defaults for
     * the rest.
     */
    private static final String ARG_LABEL = "label";
    private static final String ARG_FROM_SMART_BUTTON = "isFromSmartButton";
    private static final String ARG_SMART_BUTTON_ID = "smartButtonId";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MENU_ID = "menuId";

    /**
     * The hub, kept for screens that reopen its custom menu dialog.
     */
    public static MainActivity mainActivity;
    /**
     * The place-listing smart buttons tapped on the way to this list, and the details viewed from
     * it; RootFragmentFactory resets both when a place menu is opened.
     */
    public static ArrayList<SmartButtonClickedModel> lsSmartButtonClicked = new ArrayList<>();
    public static ArrayList<DetailViewsModel> lsDetailViewed = new ArrayList<>();
    /**
     * Name of the menu entry a place list was opened from.
     */
    public static String firstTitle = "";

    /**
     * These come from the arguments in onCreate. label defaults to "" and menuId to 0, which sends
     * getList to the plain places request when neither is set.
     */
    private String label;
    private boolean isFromSmartButton;
    private String smartButtonId;
    private String title;
    private int menuId;

    private RecyclerView recyclerView;
    private TextViewRegular tvNoData;
    /**
     * This is the same instance the adapter was given in onViewCreated. setList clears and refills
     * it and then notifies the adapter, instead of building a new adapter.
     */
    private final List<OPA> opaList = new ArrayList<>();

    /**
     * A root list: "Clubs" lists all clubs, any other label the parks and amenities.
     */
    public static PAFragment newInstance(String label) {
        PAFragment fragment = new PAFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_LABEL, label);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The list a smart button opens: the joined clubs for the clubs_joined label, otherwise the
     * places the button lists.
     */
    public static PAFragment newInstance(String label, boolean isFromSmartButton, String smartButtonId, String title) {
        PAFragment fragment = new PAFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_LABEL, label);
        bundle.putBoolean(ARG_FROM_SMART_BUTTON, isFromSmartButton);
        bundle.putString(ARG_SMART_BUTTON_ID, smartButtonId);
        bundle.putString(ARG_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The places of a custom place menu (menus/{id}), titled with the menu's name.
     */
    public static PAFragment newInstance(int menuId, String name, String label) {
        // In getList a menuId above 0 wins over any label or smart-button argument.
        PAFragment fragment = new PAFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_MENU_ID, menuId);
        bundle.putString(ARG_TITLE, name);
        bundle.putString(ARG_LABEL, label);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            label = bundle.getString(ARG_LABEL, "");
            isFromSmartButton = bundle.getBoolean(ARG_FROM_SMART_BUTTON, false);
            smartButtonId = bundle.getString(ARG_SMART_BUTTON_ID);
            title = bundle.getString(ARG_TITLE);
            menuId = bundle.getInt(ARG_MENU_ID, 0);
        }
        // A list opened without a title shows its label. For example, newInstance("Clubs") is
        // titled "Clubs".
        if (title == null) {
            title = label;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pa, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.fragment_pa_recycler);
        tvNoData = view.findViewById(R.id.fragment_pa_tv_nodata);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter is bound to the still-empty list before the request, so rows appear only
        // once setList fills it.
        recyclerView.setAdapter(new ParkAndAmenitiesAdapter(getActivity(), opaList));
        // The empty message stays hidden while loading and is shown only after setList has run.
        tvNoData.setVisibility(View.GONE);
        getList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set in onStart rather than onCreate, so it is applied again each time the
        // fragment is started.
        setTitle(title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The logo and toolbar are changed only inside MainActivity. Other host activities keep
        // their own toolbar state.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
            mainActivity.showLogoTitle(false);
            mainActivity.showHideToolBar(true);
        }
    }

    /**
     * Picks the request from the way this list was opened; clubs come under "clubs", places under
     * "places", a menu's places under "menu" / "items".
     */
    private void getList() {
        FragmentActivity activity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : (DetailActivity) getActivity();
        // Stops when the fragment is not attached, because the getString calls below need an
        // attached fragment.
        if (!isAdded() || activity == null) {
            return;
        }
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        final Call<JsonObject> call;
        // setList stores this on every OPA to record which kind of list it came from.
        final String itemsFrom;
        // The order of these checks decides the request. A menu id comes first, then clubs_joined
        // before clubs (both compared ignoring case), then a smart button with an id, and
        // otherwise all places. For example, the label "Clubs" with isFromSmartButton true still
        // loads all clubs.
        if (menuId > 0) {
            call = apiService.getMenuPlaceDetails(menuId);
            itemsFrom = getString(R.string.parks_amp_amenities);
        } else if (label.equalsIgnoreCase(getString(R.string.clubs_joined))) {
            call = apiService.clubsJoined();
            itemsFrom = getString(R.string.clubs);
        } else if (label.equalsIgnoreCase(getString(R.string.clubs))) {
            call = apiService.getClubs();
            itemsFrom = getString(R.string.clubs);
        } else if (isFromSmartButton && smartButtonId != null) {
            call = apiService.getPlacesBySmartButton(smartButtonId);
            itemsFrom = getString(R.string.parks_amp_amenities);
        } else {
            call = apiService.getPlaces();
            itemsFrom = getString(R.string.parks_amp_amenities);
        }

        // The loader is shown before the call is enqueued and hidden in both the success and
        // failure callbacks.
        showLoader(true);
        call.enqueue(new ApiCallback<JsonObject>(activity) {
            @Override
            public void onSuccess(JsonObject response) {
                showLoader(false);
                JsonArray jsonArray;
                // The array is chosen by which key the response has, not by which request was
                // made. "menu" wraps its array in "items", then "clubs", otherwise "places". When
                // none is present, Gson returns null and setList shows the empty state.
                if (response.has("menu")) {
                    jsonArray = response.getAsJsonObject("menu").getAsJsonArray("items");
                } else if (response.has("clubs")) {
                    jsonArray = response.getAsJsonArray("clubs");
                } else {
                    jsonArray = response.getAsJsonArray("places");
                }
                setList(jsonArray, itemsFrom);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure the current list is kept and only the loader is hidden, after the
                // base callback has handled the error.
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    private void setList(JsonArray jsonArray, String itemsFrom) {
        // The response can arrive after the fragment has been detached. In that case the views are
        // left alone.
        if (!isAdded()) {
            return;
        }
        // Clearing first makes a repeated load replace the rows rather than add to them.
        opaList.clear();
        if (jsonArray != null) {
            Gson gson = new Gson();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                OPA opa = gson.fromJson(jsonObject, OPA.class);
                // Gson fills the plain fields. The opening periods are converted separately into
                // closeTimeHashMap.
                opa.closeTimeHashMap = CommonUtils.getOpenCloseMap(jsonObject.getAsJsonObject("open_periods"));
                opa.setIsFromWhich(itemsFrom);
                opaList.add(opa);
            }
        }
        // The whole list may have changed, so a full refresh is requested.
        recyclerView.getAdapter().notifyDataSetChanged();
        // Exactly one of the empty message and the list is visible at any time.
        tvNoData.setVisibility(opaList.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(opaList.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
