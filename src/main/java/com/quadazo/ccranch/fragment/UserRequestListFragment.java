/*
 * Loads the user's requests from the server and lists them, or shows a placeholder text when none
 * come back. onViewCreated binds the views and starts retrieveUserRequests. Its asynchronous
 * callback either attaches a UserRequestAdapter, with this fragment as the click listener, or
 * shows the empty text. A click comes back to onSmartButtonClick, which runs the request's own
 * button through SmartButtonEventHandler. The back arrow pops to the root fragment.
 */
package com.quadazo.ccranch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.adapter.UserRequestAdapter;
import com.quadazo.ccranch.model.UserRequestModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import retrofit2.Call;

/**
 * The user's open requests (GET user_requests), one button each; a tap runs the request's button,
 * which opens its chat.
 */
public class UserRequestListFragment extends BaseFragment implements UserRequestAdapter.OnSmartButtonClick {

    /**
     * Passed to each SmartButtonEventHandler as its tag.
     */
    private static final String TAG = UserRequestListFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private TextView tvNoRequest;

    public static UserRequestListFragment newInstance() {
        return new UserRequestListFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_request_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView ivBackFromDetails = view.findViewById(R.id.ivBackFromDetails);
        ivBackFromDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back past the chat that opened the list, so the two do not lead to each other.
                popToRootFragment();
            }
        });
        tvNoRequest = view.findViewById(R.id.textNotRequest);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The request starts only after the views are bound, because the callback writes to
        // tvNoRequest and recyclerView.
        retrieveUserRequests();
    }

    private void retrieveUserRequests() {
        // The loader is switched off again in both the success and the failure callback.
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        // The host must be a FragmentActivity, or this cast throws before the call is made.
        apiInterface.getUserRequests().enqueue(new ApiCallback<UserRequestModel>((FragmentActivity) getActivity()) {
            @Override
            public void onSuccess(UserRequestModel userRequestModel) {
                // The loader is hidden before the isAdded check, so it is turned off even when the
                // reply arrives after the fragment has left.
                showLoader(false);
                // After detaching, the views and getActivity() can no longer be used for the list,
                // so a late reply is dropped.
                if (!isAdded()) {
                    return;
                }
                // A null model, a null list and an empty list all show the empty text. No adapter
                // is set in these cases, so the list stays blank.
                if (userRequestModel != null && userRequestModel.getUserRequest() != null && !userRequestModel.getUserRequest().isEmpty()) {
                    tvNoRequest.setVisibility(View.GONE);
                    recyclerView.setAdapter(new UserRequestAdapter(getActivity(), userRequestModel, UserRequestListFragment.this));
                } else {
                    tvNoRequest.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<UserRequestModel> call, Throwable t) {
                // The base class's failure handling runs first; afterwards the list and the empty
                // text stay as they were.
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    @Override
    public void onSmartButtonClick(String smartButtonType, UserRequestModel.UserRequest chatModel) {
        // Requests without a user button ignore the tap.
        if (chatModel.getUserButton() != null) {
            new SmartButtonEventHandler(TAG, getActivity(), chatModel.getUserButton(), this).handleEvents(null);
        }
    }
}
