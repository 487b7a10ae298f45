/*
 * Binds announcement rows and, on every bind, fetches the user's pending requests and nests them
 * in a second list inside that row. onBindViewHolder fills the title, description and target
 * button from the AnnouncementModel at the position, then calls retrievePendingRequestDetail. That
 * method shows the MainActivity loader, enqueues getUserRequests and, on success, attaches a
 * UserRequestAdapter that reports taps back through onSmartButtonClick. Taps on the row button go
 * to the onAnnouncementButtonClick passed in. mContext is reset from the parent in
 * onCreateViewHolder and must be a MainActivity, because the request code casts it.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.fragment.AnnouncementFragment;
import com.quadazo.ccranch.fragment.PADetailsFragment;
import com.quadazo.ccranch.model.AnnouncementModel;
import com.quadazo.ccranch.model.UserRequestModel;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Adapter that shows announcements together with the user's pending requests.
 */

public class AnnouncementAdapter extends RecyclerView.Adapter<AnnouncementAdapter.MyViewHolder>
implements UserRequestAdapter.OnSmartButtonClick {

    /**
     * Replaced by the constructor argument; the caller's list reference is kept, so binding and
     * getItemCount follow whatever the caller puts in it.
     */
    private List<AnnouncementModel> announcementModels = new ArrayList<>();
    /**
     * Overwritten in onCreateViewHolder. A context that is not a MainActivity makes the cast in
     * retrievePendingRequestDetail throw ClassCastException, which the catch in onBindViewHolder
     * prints.
     */
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private onAnnouncementButtonClick click;
    private AnnouncementFragment fragment;
    /**
     * Each successful response overwrites this just before it is handed to that row's new nested
     * adapter.
     */
    private UserRequestModel userRequestModel;


    public AnnouncementAdapter(Context mContext, List<AnnouncementModel> announcementModels, onAnnouncementButtonClick click, AnnouncementFragment fragment) {
        this.mContext     = mContext;
        this.announcementModels   = announcementModels;
        this.click  = click;
        this.fragment  = fragment;
    }


    /**
     * Invoked by the nested UserRequestAdapter, which receives this adapter as its listener. It
     * passes the tapped request's user button and the fragment to SmartButtonEventHandler and runs
     * handleEvents with a null argument.
     */
    @Override
    public void onSmartButtonClick(String TAG, UserRequestModel.UserRequest messageModel) {
        new SmartButtonEventHandler(PADetailsFragment.class.getSimpleName(),
                mContext,
                messageModel.getUserButton(), fragment).handleEvents(null);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView title, description, button, textNotRequest;
        public RecyclerView pendingRecyclerView;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tvAnnouncementTitle);
            description = view.findViewById(R.id.tvAnnouncementDescription);
            button = view.findViewById(R.id.txtButton);
            pendingRecyclerView  = view.findViewById(R.id.pending_recycler_view);
            textNotRequest  = view.findViewById(R.id.textNotRequest);

        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Refreshed from the parent so that resource lookups and the MainActivity cast use the
        // hosting screen's context.
        mContext = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.raw_announcement_list, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        try {
            Log.v("MODAL", "getTitle = " + announcementModels.get(position).getTitle());

            // Both title and text must be non-null and non-empty; equalsIgnoreCase against "" is
            // only an emptiness test. For example, a title with empty text falls to the else
            // branch, which shows the no-announcement string and hides the description.
            if (announcementModels.get(position).getTitle() != null
                    && announcementModels.get(position).getText() != null && !announcementModels.get(position).getTitle().equalsIgnoreCase("") &&
                !announcementModels.get(position).getText().equalsIgnoreCase("")){
                holder.title.setText(announcementModels.get(position).getTitle());
                holder.description.setText(announcementModels.get(position).getText());
                holder.description.setVisibility(View.VISIBLE);
            }else {
                holder.title.setText(mContext.getResources().getString(R.string.no_announcement_msg));
                holder.description.setVisibility(View.GONE);
            }

            // Issues one request per bind, including rebinds of scrolled rows. The result arrives
            // later, so it can change pendingRecyclerView and textNotRequest after the steps below
            // have set them.
            retrievePendingRequestDetail(holder);

            // A non-empty target ARN shows the button labelled with the target name; with no ARN
            // the button is GONE.
            if (announcementModels.get(position).getTargetArn() != null && !TextUtils.isEmpty(announcementModels.get(position).getTargetArn())){
                if (announcementModels.get(position).getTargetArn() != null && !TextUtils.isEmpty(announcementModels.get(position).getTargetArn())){
                    holder.button.setVisibility(View.VISIBLE);
                    holder.button.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button));
                    holder.button.setText(announcementModels.get(position).getTargetName());
                    holder.textNotRequest.setVisibility(View.GONE);
                }
                else {
                    holder.pendingRecyclerView.setVisibility(View.GONE);
                    holder.button.setVisibility(View.INVISIBLE);
                    holder.textNotRequest.setVisibility(View.VISIBLE);
                    holder.textNotRequest.setText(mContext.getResources().getString(R.string.open_request_msg));
                }
            }else {
                holder.button.setVisibility(View.GONE);
            }
            // Captures the bind-time position and sends that model to the click callback.
            holder.button.setOnClickListener(view -> {
                click.onButtonClick(announcementModels.get(position));
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void retrievePendingRequestDetail(MyViewHolder holder) {
        MainActivity parentActivity = ((MainActivity) mContext);
        parentActivity.showLoader( true );
        ApiInterface apiInterface = ApiClient.getClient().create( ApiInterface.class );
        ApiCallback<UserRequestModel> userRequestCallback = new ApiCallback<UserRequestModel>(parentActivity) {
            @Override
            public void onSuccess(UserRequestModel userRequests) {
                parentActivity.showLoader( false );
                // A null response, a null list and an empty list all count as no pending requests
                // and show the open-request message.
                if (userRequests != null  && userRequests.getUserRequest() != null && !userRequests.getUserRequest().isEmpty()) {
                    holder.pendingRecyclerView.setVisibility(View.VISIBLE);
                    AnnouncementAdapter.this.userRequestModel = userRequests;
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext  ,
                            LinearLayoutManager.VERTICAL, false);

                    holder.pendingRecyclerView.setLayoutManager(mLayoutManager);
                    holder.pendingRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    // A new layout manager and adapter replace whatever an earlier bind attached
                    // to this holder.
                    UserRequestAdapter mAdapter = new UserRequestAdapter(mContext, userRequestModel, AnnouncementAdapter.this);
                    holder.pendingRecyclerView.setAdapter(mAdapter);
                }else {
                    holder.pendingRecyclerView.setVisibility(View.INVISIBLE);
                    holder.textNotRequest.setVisibility(View.VISIBLE);
                    holder.textNotRequest.setText(mContext.getResources().getString(R.string.open_request_msg));
                }
            }
            @Override
            public void onFailure(Call<UserRequestModel> call, Throwable error) {
                super.onFailure( call, error );
                parentActivity.showLoader( false );
            }
        };
        Call<UserRequestModel> userRequestCall = apiInterface.getUserRequests();
        userRequestCall.enqueue(userRequestCallback);
    }


    @Override
    public int getItemViewType(int position) {
        // Every position returns the same value, so all rows share one view type.
        return announcementModels.size();
    }

    @Override
    public int getItemCount() {
        return announcementModels.size();
    }


    /**
     * Implemented by the owner passed to the constructor; receives the model of the row whose
     * button was tapped.
     */
    public interface onAnnouncementButtonClick {
        void onButtonClick(AnnouncementModel announcementModel);
    }
}
