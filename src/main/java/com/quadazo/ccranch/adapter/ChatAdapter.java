/*
 * Displays a chat conversation's messages in a RecyclerView using three row layouts: admin bubble,
 * user bubble and smart button. getItemViewType picks the layout from the message,
 * onCreateViewHolder inflates it, and MyViewHolder looks up only the views that layout contains.
 * onBindViewHolder then fills the row differently for smart-button, payment, location, upload,
 * text and processing messages. Taps go through handleOnclick, which opens a map for shared
 * locations or forwards smart-button actions to OnSmartButtonClick together with the shared
 * UserRequest.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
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
import com.quadazo.ccranch.model.ChatModel.Message;
import com.quadazo.ccranch.model.ChatModel.UserRequest;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {
  private static final String TAG = ChatAdapter.class.getSimpleName();
  private Context mContext;
  /**
   * Starts empty so getItemCount returns 0 when the model supplies no messages; otherwise it holds
   * the model's own list, not a copy.
   */
  private List<Message> messageList = new ArrayList<>();
  private OnSmartButtonClick onSmartButtonClick;
  private onPaymentChatItemShown onPaymentChatItemShown;
  private boolean isShowProgress = false;
  /**
   * View-type codes shared by getItemViewType, onCreateViewHolder and MyViewHolder; the three must
   * agree on these values.
   */
  private int CHAT_USER_TYPE_ADMIN = 0;
  private int CHAT_USER_TYPE_USER = 1;
  private int CHAT_SMART_BUTTON = 2;
  /**
   * Passed back unchanged to both callbacks with every event.
   */
  private UserRequest userRequest;
  private UserPreferences preferences;



  /**
   * Which fields are set depends on the layout: a smart-button holder has only txtTitle, and the
   * others leave txtTitle null.
   */
  public class MyViewHolder extends RecyclerView.ViewHolder {
    public TextView chatMessage;
    private ImageView imgUpload;
    private TextView txtTitle;
    private LoadingDots loadingDots;
    public TextView userName;
    public TextView loginUserImage;


    public MyViewHolder(View view, int USER_TYPE) {
      super(view);
      if (USER_TYPE == CHAT_SMART_BUTTON) {
        txtTitle = view.findViewById(R.id.txtTitle);
      } else {
        chatMessage = view.findViewById(R.id.txtChatMessage);
        imgUpload = view.findViewById(R.id.imgUpload);
        loadingDots = view.findViewById(R.id.loadingDots);
        userName = view.findViewById(R.id.login_user);
        loginUserImage = view.findViewById(R.id.login_user_image);
      }

    }
  }

  public ChatAdapter(Context context, ChatModel chatModel, OnSmartButtonClick onSmartButtonClick, UserRequest userRequest, onPaymentChatItemShown onPaymentChatItemShown) {
    this.mContext = context;
    this.onSmartButtonClick = onSmartButtonClick;
    this.onPaymentChatItemShown = onPaymentChatItemShown;
    this.userRequest = userRequest;

    // If any link of the chain is null, the empty list from the field initializer stays in place.
    if (chatModel != null && chatModel.getUserRequest() != null && chatModel.getUserRequest().getMessages() != null) {
      this.messageList = chatModel.getUserRequest().getMessages();
    }


  }

  //Initialize the view type. Based on the view Type we can populated view
  @Override
  public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = null;
    //for admin
    if (viewType == CHAT_USER_TYPE_ADMIN) {
      itemView = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.raw_chat_admin, parent, false);
    } else if (viewType == CHAT_SMART_BUTTON) {
      itemView = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.raw_chat_smartbutton, parent, false);
    } //for user view
    else if (viewType == CHAT_USER_TYPE_USER) {
      itemView = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.raw_chat_user, parent, false);
    } else {
      // Fallback for any other type code; it uses the user bubble layout.
      itemView = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.raw_chat_user, parent, false);

    }

    // The view type is passed on so the holder looks up ids only from the inflated layout.
    return new MyViewHolder(itemView, viewType);
  }

  //populate the view
  @Override
  public void onBindViewHolder(final MyViewHolder holder, int position) {
    preferences = UserPreferences.getInstance();
   //For username


     if(holder.userName!=null){
       holder.userName.setText(preferences.getName()+ " "+ preferences.getSurname());
       holder.loginUserImage.setText(preferences.getName()+ " "+ preferences.getSurname());
     }

    final Message messageModel = messageList.get(position);


    //region for smartbutton
    if (messageModel != null && messageModel.getSmartButton() != null) {


      holder.txtTitle.setText(messageModel.getSmartButton().getTitle());
      // The cast requires txtTitle to sit inside a RelativeLayout; getSender must be non-null for
      // the next line.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.txtTitle.getLayoutParams();
      //set the rule for smartbutton
      int add_rule = messageModel.getSender().equalsIgnoreCase("user")?RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT;
      params.addRule(add_rule);
      holder.txtTitle.setOnClickListener(view -> handleOnclick(messageModel));
    }
    //endregion
    else if (messageModel != null && messageModel.getPaymentSmartButtonId() != null) {
      //notify that a payment message is shown
      onPaymentChatItemShown.chatItemWithPaymentShown(messageModel,userRequest);
      // Set before the unpaid branch returns, so a recycled holder drops its earlier message's listener.
      holder.chatMessage.setOnClickListener(view -> handleOnclick(messageModel));

      //if the payment is no made then show the message make payment
      if (!messageModel.getPaidStatus()) {

        // Unpaid: show a fixed "Make Payment" label instead of the message text and stop, since
        // the listener is already attached.
        holder.chatMessage.setVisibility(View.VISIBLE);
        holder.imgUpload.setVisibility(View.GONE);
        holder.chatMessage.setText("Make Payment");
        holder.loadingDots.setVisibility(View.GONE);
        return;
      }
      else {
        // Paid: show the message's own text.
        holder.chatMessage.setVisibility(View.VISIBLE);
        holder.imgUpload.setVisibility(View.GONE);
        holder.chatMessage.setText(messageModel.getText());
        if (holder.loadingDots != null) {
          holder.loadingDots.setVisibility(View.GONE);
        }

      }

    }
    else {
      //region for location
      if (messageModel != null && messageModel.getCoords() != null) {

        holder.chatMessage.setVisibility(View.VISIBLE);
        holder.imgUpload.setVisibility(View.GONE);
        // Coordinates are not printed; the bold orange word "Location" is shown, and tapping opens
        // the map through handleOnclick.
        holder.chatMessage.setText(Html.fromHtml("<b><font color='#F07d36'>Location</font></b> shared"));
        if (holder.loadingDots != null) {
          holder.loadingDots.setVisibility(View.GONE);
        }
      }
      //endregion
      //region for upload
      else if (messageModel != null && messageModel.getUpload() != null) {

        // Upload rows show the image instead of text and swap the name label for the image-row
        // label.
        holder.chatMessage.setVisibility(View.GONE);
        holder.imgUpload.setVisibility(View.VISIBLE);
        holder.loginUserImage.setVisibility(View.VISIBLE);
        holder.userName.setVisibility(View.GONE);
        // An empty preview URL starts no load.
        if (!TextUtils.isEmpty(messageModel.getUpload().getPreviewurl()))
          Picasso.get().load(messageModel.getUpload().getPreviewurl()).
                  fit().centerCrop().placeholder(R.color.setting_card_color).into(holder.imgUpload);

        if (holder.loadingDots != null) {
          holder.loadingDots.setVisibility(View.GONE);
        }

      }
      //endregion
      //region tet message
      else if (!TextUtils.isEmpty(messageModel.getText())) {
        holder.chatMessage.setVisibility(View.VISIBLE);
        holder.imgUpload.setVisibility(View.GONE);
        holder.chatMessage.setText(messageModel.getText());
        if (holder.loadingDots != null) {
          holder.loadingDots.setVisibility(View.GONE);
        }
      }
      //endregion
      //region for loading dots
      else if (messageModel != null && messageModel.isProcessing()) {
        // Neither text nor upload yet, but processing: show the typing dots instead of text.
        holder.chatMessage.setVisibility(View.GONE);
        holder.loadingDots.setVisibility(View.VISIBLE);

      } else {
        holder.loadingDots.setVisibility(View.GONE);

      }

      // Every non-payment, non-smart-button row gets this listener; handleOnclick acts on it only
      // for coordinates.
      holder.chatMessage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          handleOnclick(messageModel);
        }
      });
    }

  }

  //if the message is clicked the call smartbutton method

  private void handleOnclick(Message messageModel) {
    // Coordinates are checked first, so a message with both coordinates and a smart button opens
    // the map.
    if (messageModel != null && messageModel.getCoords() != null) {
      openGoogleMap(messageModel);
    }
    //for smartbutton
    else if (messageModel != null && messageModel.getSmartButton() != null) {
      // Actions match case-insensitively and are forwarded as lowercase literals; an unmatched
      // action with a non-null type becomes TAG_SMART_BUTTON, and with neither set nothing
      // happens.
      if (messageModel.getSmartButton().getAction() != null && messageModel.getSmartButton().getAction().equalsIgnoreCase("location:share")) {
        onSmartButtonClick.onSmartButtonClick("location:share", messageModel, userRequest);
      } else if (messageModel.getSmartButton().getAction() != null && messageModel.getSmartButton().getAction().equalsIgnoreCase("image:upload")) {
        onSmartButtonClick.onSmartButtonClick("image:upload", messageModel, userRequest);
      } else if (messageModel.getSmartButton().getType() != null) {
        onSmartButtonClick.onSmartButtonClick(SmartButtonEventHandler.TAG_SMART_BUTTON, messageModel, userRequest);
      }
    } else {
      // Plain text messages are only logged.
      if (!TextUtils.isEmpty(messageModel.getText())) {
        Log.i(TAG, "handleOnclick: textmessage");
      }
    }
  }

  @Override
  public int getItemCount() {
    return messageList.size();
  }

  //return different types of view
  @Override
  public int getItemViewType(int position) {

    Message mMessageModel = messageList.get(position);
    // A smart button wins over the sender; after that, "user" maps to the user layout and "admin"
    // or any other sender to the admin layout, and getSender must be non-null.
    if (mMessageModel != null && mMessageModel.getSmartButton() != null) {
      return CHAT_SMART_BUTTON;
    } else if (mMessageModel != null && mMessageModel.getSender().equalsIgnoreCase("user")) {
      return CHAT_USER_TYPE_USER;
    } else if (mMessageModel != null && mMessageModel.getSender().equalsIgnoreCase("admin")) {
      return CHAT_USER_TYPE_ADMIN;
    } else {
      return CHAT_USER_TYPE_ADMIN;
    }
  }


  public void openGoogleMap(Message message) {
    try {
      // Locale.US keeps points as decimal separators whatever the device's locale.
      String uri = String.format(Locale.US, "https://www.google.com/maps/?q=%f,%f", message.getCoords().getLat(), message.getCoords().getLng());
      // %f prints six decimals, so lat 30.5 and lng -97.25 become "q=30.500000,-97.250000".
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      mContext.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(mContext, "No Application found to open direction", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * type is "location:share", "image:upload" or SmartButtonEventHandler.TAG_SMART_BUTTON.
   */
  public interface OnSmartButtonClick {
    public void onSmartButtonClick(String type, Message item, UserRequest userRequest);
  }

  /**
   * Called on every bind of a payment message, so it can fire again when the row is rebound.
   */
  public interface onPaymentChatItemShown {
    public void chatItemWithPaymentShown(Message item, UserRequest userRequest);

  }


}
