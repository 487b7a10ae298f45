/*
 * Takes a user list from the arguments, gives it to FollowingUsersAdapter and shows a hint instead
 * when the list is empty. Each change to the search field passes the full text to the adapter's
 * filter. A row reported through onBtnEditClicked pushes NeighborDetailFragment for that user.
 * Leaving the screen, by the back image or by destroying the view, sets
 * SmartButtonEventHandler.isSmartButtonPressed back to true.
 */
package com.quadazo.ccranch.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.FollowingUsersAdapter;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.model.FollowingUser;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.util.ArrayList;

/**
 * The users of one role, listed by a user-listing smart button, in the neighbours' rows
 * (FollowingUsersAdapter), searchable by name; a row's switch follows or unfollows the user.
 */
public class NeighbourSmartButtonFragment extends BaseFragment implements FollowingUsersAdapter.Listener {

    /**
     * Bundle key under which newInstance stores the list and onCreate reads it back.
     */
    private static final String ARG_USERS = "users";

    /**
     * Starts empty, so missing arguments lead to the hint instead of a null list.
     */
    private ArrayList<FollowingUser> users = new ArrayList<>();
    private FollowingUsersAdapter followingUsersAdapter;

    public NeighbourSmartButtonFragment() {
        // Required empty public constructor
    }

    /**
     * The list is stored as parcelables, so it is rebuilt from the arguments when the fragment is
     * re-created.
     */
    public static NeighbourSmartButtonFragment newInstance(ArrayList<FollowingUser> users) {
        NeighbourSmartButtonFragment fragment = new NeighbourSmartButtonFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_USERS, users);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is replaced only when the list is present; otherwise it stays the empty list.
        if (getArguments() != null && getArguments().getParcelableArrayList(ARG_USERS) != null) {
            users = getArguments().getParcelableArrayList(ARG_USERS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_neighbour_smart_button, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(getActivity(), "Neighbors Smart Button View");

        ListView usersListView = view.findViewById(R.id.fragment_following_listview);
        TextView txtUserHint = view.findViewById(R.id.txtUserHint);
        final EditText edtSearch = view.findViewById(R.id.open_now_nearby);
        ImageView ivBackFromDetails = view.findViewById(R.id.ivBackFromDetails);

        followingUsersAdapter = new FollowingUsersAdapter(getContext(), this);
        usersListView.setAdapter(followingUsersAdapter);
        // The hint check below uses this fragment's full list, not the filter's result. A search
        // with no matches therefore leaves the list view shown.
        followingUsersAdapter.addUnFollowUsers(users);

        if (users.isEmpty()) {
            usersListView.setVisibility(View.GONE);
            txtUserHint.setVisibility(View.VISIBLE);
        } else {
            usersListView.setVisibility(View.VISIBLE);
            txtUserHint.setVisibility(View.GONE);
        }

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter.filter runs asynchronously, and each keystroke sends the whole current
                // text.
                followingUsersAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The search key only closes the keyboard, since filtering already happened while typing;
        // returning true consumes the action.
        edtSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                CommonUtils.closeKeyboardOnSearch(edtSearch, getContext());
                return true;
            }
            return false;
        });

        ivBackFromDetails.setOnClickListener(v -> {
            popFragment();
            // The user-listing button may be used again.
            SmartButtonEventHandler.isSmartButtonPressed = true;
            MainActivity.doublePressed = true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title and toolbar state are set again when the user comes
        // back to this screen.
        setTitle("");
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showLogoTitle(false);
            ((MainActivity) getActivity()).showHideToolBar(false);
        }
    }

    /**
     * Opens the neighbour's details when the adapter reports a user.
     */
    @Override
    public void onBtnEditClicked(FollowingUser user, boolean isFollowedUser) {
        // Only the user's id is passed; isFollowedUser is not used here.
        final Fragment fragment = NeighborDetailFragment.newInstance(user.getId());
        post(() -> pushFragment(fragment));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also covers leaving by routes other than the back image, such as the system back.
        SmartButtonEventHandler.isSmartButtonPressed = true;
    }
}
