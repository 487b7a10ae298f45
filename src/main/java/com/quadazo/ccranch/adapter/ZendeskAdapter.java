/*
 * Renders the items of a ZendeskActionModel as chat rows. Items carrying a smart button become
 * right-aligned tappable buttons that report through OnSmartButtonClick. Other items become
 * message rows that show the item's text and the logged-in user's name from UserPreferences.
 * getItemViewType chooses the layout and MyViewHolder looks up only the views that layout holds,
 * so onBindViewHolder must branch on the same smart-button test. A null response or item list
 * leaves the adapter empty.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.ChatModel;
import com.quadazo.ccranch.model.ZendeskActionModel;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ZendeskAdapter extends RecyclerView.Adapter<ZendeskAdapter.MyViewHolder> {

    private static final String TAG = ZendeskAdapter.class.getSimpleName();
    /**
     * Starts empty so getItemCount is 0 when no items are given; otherwise the response's own list
     * object is used.
     */
    private List<ZendeskActionModel.Items> messageList = new ArrayList<>();
    private boolean isShowProgress = false;
    private Context mContext;
    private OnSmartButtonClick onSmartButtonClick;
    /**
     * View-type codes shared by getItemViewType, onCreateViewHolder and MyViewHolder to decide
     * which layout and which views a row has.
     */
    private int CHAT_USER_TYPE_ADMIN = 0, CHAT_USER_TYPE_USER = 1;
    private int CHAT_SMART_BUTTON = 2;
    private UserPreferences preferences;

    public interface OnSmartButtonClick {
        void onSmartButtonClick(String smartButtonType, ZendeskActionModel.Items chatModel);
    }

    public ZendeskAdapter(Context context, ZendeskActionModel chatModelResponse, OnSmartButtonClick onSmartButtonClick) {
        this.mContext = context;
        this.onSmartButtonClick = onSmartButtonClick;
        if (chatModelResponse != null && chatModelResponse.getItems() != null) {
            messageList = chatModelResponse.getItems();
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the main thread.
     */
    private void addProgressObject(final MyViewHolder holder) {
        holder.loadingDots.setVisibility(View.VISIBLE);

        // Hide the loading dots again after one second
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                holder.loadingDots.setVisibility(View.GONE);
            }
        };

        new Handler().postDelayed(runnable, 1000);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == CHAT_USER_TYPE_ADMIN) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.raw_chat_admin, parent, false);
        } else if (viewType == CHAT_SMART_BUTTON) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.raw_chat_smartbutton, parent, false);
        } else if (viewType == CHAT_USER_TYPE_USER) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.raw_chat_user, parent, false);
        } else {
            // Any unrecognised view type falls back to the user message layout.
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.raw_chat_user, parent, false);
        }
        // The holder receives viewType so it looks up only the views that exist in the chosen
        // layout.
        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        preferences = UserPreferences.getInstance();
        // userName is null on smart-button holders, so the name is written only on message rows,
        // as "Name Surname" in each of the three views.
        if (holder.userName != null) {
            holder.userName.setText(preferences.getName() + " " + preferences.getSurname());
            holder.loginUserImage.setText(preferences.getName() + " " + preferences.getSurname());
            holder.zendesk_user_name.setText(preferences.getName() + " " + preferences.getSurname());
        }

        final ZendeskActionModel.Items messageModel = messageList.get(position);

        // This is the same test getItemViewType uses, so a holder reaching this branch was built
        // with txtTitle.
        if (messageModel != null && messageModel.getSmartButton() != null) {
            holder.txtTitle.setText(messageModel.getSmartButton().getTitle());
            // The cast requires txtTitle's parent to be a RelativeLayout. The rule is added to the
            // existing params object on each bind, and only smart-button rows use this layout, so
            // the button stays aligned to the right.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.txtTitle.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.txtTitle.setLayoutParams(params);
            holder.txtTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSmartButtonClick.onSmartButtonClick(SmartButtonEventHandler.TAG_SMART_BUTTON, messageModel);
                }
            });
        } else {
                // Message rows hide the login-user label and show the Zendesk name label instead.
                holder.userName.setVisibility(View.GONE);
                holder.zendesk_user_name.setVisibility(View.VISIBLE);

            // Only items with non-empty text switch the row to text mode: the message is shown and
            // the upload image hidden. The loading dots are hidden too, but only if the layout has
            // them.
            if (!TextUtils.isEmpty(messageModel.getText())) {
                holder.chatMessage.setVisibility(View.VISIBLE);
                holder.imgUpload.setVisibility(View.GONE);
                holder.chatMessage.setText(messageModel.getText());
                if (holder.loadingDots != null) {
                    holder.loadingDots.setVisibility(View.GONE);
                }
            }

            holder.chatMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Null items and items without a smart button both map to the user message type.
        ZendeskActionModel.Items items = messageList.get(position);
        if (items != null && items.getSmartButton() != null) {
            return CHAT_SMART_BUTTON;
        } else {
            return CHAT_USER_TYPE_USER;
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView chatMessage;
        public TextView userName;
        public TextView loginUserImage;
        public TextView zendesk_user_name;
        private TextView txtTitle;
        private LoadingDots loadingDots;
        private ImageView imgUpload;

        public MyViewHolder(View view, int viewType) {
            super(view);
            // Smart-button rows set only txtTitle and leave the message fields null, which is why
            // binding null-checks userName before touching them.
            if (viewType == CHAT_SMART_BUTTON) {
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            } else {
                chatMessage = (TextView) view.findViewById(R.id.txtChatMessage);
                imgUpload = (ImageView) view.findViewById(R.id.imgUpload);
                loadingDots = (LoadingDots) view.findViewById(R.id.loadingDots);
                userName = (TextView) view.findViewById(R.id.login_user);
                loginUserImage = (TextView) view.findViewById(R.id.login_user_image);
                zendesk_user_name = (TextView) view.findViewById(R.id.zendesk_name);
            }
        }
    }

    /**
     * Builds the same kind of link as in the request adapter: %f with Locale.US, six decimals per
     * coordinate. Any failure, including null coordinates, shows the toast instead.
     */
    public void openGoogleMap(ChatModel.Message messageModel) {
        try {
            String format = "https://www.google.com/maps/?q=%f,%f";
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
