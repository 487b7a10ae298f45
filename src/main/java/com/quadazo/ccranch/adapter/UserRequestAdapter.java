/*
 * Shows each user request of a UserRequestModel as a tappable smart-button row titled from its
 * user button, and reports taps through OnSmartButtonClick with TAG_SMART_BUTTON and the request.
 * The model is kept by reference and read on every count and bind, so rows reflect its current
 * list whenever the adapter is refreshed. openGoogleMap separately opens a message's coordinates
 * as a map link, using the context given to the constructor.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.UserRequestModel;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.util.Locale;

public class UserRequestAdapter extends RecyclerView.Adapter<UserRequestAdapter.MyViewHolder> {

    private static final String TAG = UserRequestAdapter.class.getSimpleName();
    UserRequestModel userRequestModel;
    private boolean isShowProgress = false;
    private Context mContext;
    private OnSmartButtonClick onSmartButtonClick;

    /**
     * Implemented by the caller. This adapter always passes TAG_SMART_BUTTON as the first
     * argument.
     */
    public interface OnSmartButtonClick {
        void onSmartButtonClick(String smartButtonType, UserRequestModel.UserRequest chatModel);
    }

    public UserRequestAdapter(Context context, UserRequestModel userRequestModel, OnSmartButtonClick onSmartButtonClick) {
        this.mContext = context;
        this.userRequestModel = userRequestModel;
        this.onSmartButtonClick = onSmartButtonClick;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.raw_userrequest_smartbutton, parent, false);
        // Every row uses the same layout, and the holder does not act on viewType.
        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        UserRequestModel.UserRequest messageModel = userRequestModel.getUserRequest().get(position);
        // A request without a user button gets null text, which clears any title left on a
        // recycled row.
        holder.txtTitle.setText(messageModel.getUserButton() != null ? messageModel.getUserButton().getTitle() : null);
        holder.txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // messageModel is captured at bind time, so a tap reports the request that this
                // row was bound to.
                onSmartButtonClick.onSmartButtonClick(SmartButtonEventHandler.TAG_SMART_BUTTON, messageModel);
            }
        });

    }

    @Override
    public int getItemCount() {
        return userRequestModel.getUserRequest().size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView txtTitle;

        public MyViewHolder(View view,int viewType) {
            super(view);

            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        }
    }

    public void openGoogleMap(UserRequestModel.Message messageModel) {
        try {
            String format = "https://www.google.com/maps/?q=%f,%f";
            // Locale.US keeps points as decimal separators whatever the device's locale.
            String geoStringWithLatLng = String.format(Locale.US, format, Double.valueOf(messageModel.getCoords().getLat()), Double.valueOf(messageModel.getCoords().getLng()));
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(geoStringWithLatLng));
            mContext.startActivity(myIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "No Application found to open direction", Toast.LENGTH_LONG).show();
        }
    }
}
