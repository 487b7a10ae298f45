/*
 * Binds a list of smart buttons to RecyclerView rows, styles each row by the button's type and
 * action, and forwards taps to a SmartButtonClickHandler. The first constructor can set a home
 * flag, and in that mode AR buttons are hidden and taps go straight to the handler. In the other
 * mode, a tap records the row, rebinds every row to move a highlight, and then calls the handler.
 * In both modes a check-in button collapses its row, stores its position in the static ar_position
 * and starts the ripple on MyRanchLifeFragment.rpb_ar. The static mContext is captured in
 * onCreateViewHolder and read by binding and by the GPS helpers, so those work only after a row
 * has been created.
 */
package com.quadazo.ccranch.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.fragment.MyRanchLifeFragment;
import com.quadazo.ccranch.interfaces.SmartButtonClickHandler;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.utils.SmartButtonEventHandler;

import java.util.List;

public class SmartbuttonAdapter extends RecyclerView.Adapter<SmartbuttonAdapter.MyViewHolder> {

    /**
     * Null until fillList is called, and getItemCount calls size() on it, so fillList must run
     * before the RecyclerView asks for a count.
     */
    private List<SmartButtonModel.SmartButton> buttonList;
    /**
     * Static, so it is shared by every instance and overwritten on each onCreateViewHolder; it
     * holds the context of whichever parent most recently created a row.
     */
    public static Context mContext;
    private boolean isForRight = false;
    private UserPreferences preferences;
    /**
     * Static position of the most recently bound check-in button, written during binding.
     */
    public static int ar_position;
    private SmartButtonClickHandler smartButtonClickHandler;
    RelativeLayout augmentedRealityButton;
    private boolean mFromHome = false;

    /**
     * Leaves isForRight false, so rows use the left-hand layout. fromHome selects the home-mode
     * branch in onBindViewHolder.
     */
    public SmartbuttonAdapter(SmartButtonClickHandler smartButtonClickHandler,
                          RelativeLayout augmentedRealityListener, String augmented,
                          boolean fromHome) {
        this.smartButtonClickHandler = smartButtonClickHandler;
        this.augmentedRealityButton = augmentedRealityListener;
        mFromHome = fromHome;
    }

    /**
     * Leaves mFromHome false, so rows bind in selection-highlight mode. isForRight chooses the
     * right-hand layout.
     */
    public SmartbuttonAdapter(SmartButtonClickHandler smartButtonClickHandler, boolean isForRight) {
        this.smartButtonClickHandler = smartButtonClickHandler;
        this.isForRight = isForRight;
    }


    public void fillList(List<SmartButtonModel.SmartButton> buttons) {
        this.buttonList = buttons;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Kept for the resource lookups in onBindViewHolder and for the location helpers, which
        // run outside any view callback.
        mContext = parent.getContext();

        // Type 1 comes from getItemViewType when isForRight is false, and every other type gets
        // the right-hand layout.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.raw_smartbutton_list, parent, false);
            return new MyViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.raw_smartbutton_list_right, parent, false);
            return new MyViewHolder(itemView);
        }

    }

    /**
     * Index of the row tapped last in non-home mode. A value of -1 means no row is highlighted,
     * and only a tap changes it.
     */
    int row_index = -1;

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        preferences = UserPreferences.getInstance();

        final SmartButtonModel.SmartButton button = buttonList.get(position);

        // A recycled row may have been hidden or collapsed for an AR or check-in button; each bind
        // starts it shown at its layout's size. On the home screen AR buttons are hidden.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Calling equalsIgnoreCase on the constant means a null button type is treated as not AR
        // and does not throw.
        if (mFromHome == true && SmartButtonEventHandler.TAG_AR.equalsIgnoreCase(button.getType())) {
            holder.title.setVisibility(View.GONE);
            holder.itemView.setVisibility(View.GONE);
        } else if (mFromHome == true && !SmartButtonEventHandler.TAG_AR.equalsIgnoreCase(button.getType())) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(button.getTitle());
            // A check-in button never shows as a row. Binding it records ar_position and starts
            // the ripple on the fragment's static rpb_ar, which must already exist. The 0x0 layout
            // params also stop it from taking space in the list.
            if (button != null && button.getType() != null && button.getType().equalsIgnoreCase(SmartButtonEventHandler.TAG_CHECK_IN)) {
                ar_position = position;
                MyRanchLifeFragment.rpb_ar.startRippleAnimation();
                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.white));
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else if (button.getAction() != null && button.getAction().equalsIgnoreCase(SmartButtonEventHandler.TAG_SIGN_UP_FOLLOW)) {
                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.white));
            } else {
                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.smartbuttoncolor));
            }
            // The divider is switched on only for the final row.
            if (position == buttonList.size() - 1) {
                holder.vwLine.setVisibility(View.VISIBLE);
            }

            // Direction buttons are shown or hidden according to the user's stored preference.
            if (button.getAction() != null && button.getAction().equalsIgnoreCase(SmartButtonEventHandler.TAG_EVENT_TYPE_DIRECTION)) {
                holder.itemView.setVisibility(preferences.getShowDirectionsButton() ? View.VISIBLE : View.GONE);
            }

            // Details buttons follow the same getShowDirectionsButton preference as direction
            // buttons.
            if (button.getAction() != null && button.getAction().equalsIgnoreCase(SmartButtonEventHandler.TAG_EVENT_TYPE_DETAILS)) {
                holder.itemView.setVisibility(preferences.getShowDirectionsButton() ? View.VISIBLE : View.GONE);
            }

            // In home mode a tap goes straight to the handler, with no highlight and no rebind.
            holder.title.setOnClickListener(v -> smartButtonClickHandler.onSmartButtonClick(button));

        } else {
            // Non-home mode keeps the check-in, sign-up and direction handling, but it does not
            // hide AR buttons and has no details check.
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(button.getTitle());
            if (button != null && button.getType() != null && button.getType().equalsIgnoreCase(SmartButtonEventHandler.TAG_CHECK_IN)) {
                ar_position = position;
                MyRanchLifeFragment.rpb_ar.startRippleAnimation();
                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.white));
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else if (button.getAction() != null && button.getAction().equalsIgnoreCase(SmartButtonEventHandler.TAG_SIGN_UP_FOLLOW)) {
                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.white));
            } else {
                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.smartbuttoncolor));
            }
            if (position == buttonList.size() - 1) {
                holder.vwLine.setVisibility(View.VISIBLE);
            }

            if (button.getAction() != null && button.getAction().equalsIgnoreCase(SmartButtonEventHandler.TAG_EVENT_TYPE_DIRECTION)) {
                holder.itemView.setVisibility(preferences.getShowDirectionsButton() ? View.VISIBLE : View.GONE);
            }

            // The listener captures this bind's position. Tapping row 3 sets row_index to 3 and
            // rebinds every row, so row 3 takes the white style and the row highlighted before
            // returns to the default. Only then is the handler told.
            holder.title.setOnClickListener(v -> {
                row_index = position;
                notifyDataSetChanged();
                smartButtonClickHandler.onSmartButtonClick(button);
            });
            // Highlight the last clicked button
            if (row_index == position) {
                // This block runs after the type-based styling, so in this mode it replaces the
                // sign-up/follow style on every row that is not the selected one.
                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.white));
            } else {
                holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button));
                holder.title.setTextColor(mContext.getResources().getColor(R.color.smartbuttoncolor));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row in one adapter shares a single view type, fixed by isForRight.
        if (!isForRight) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemCount() {
        return buttonList.size();
    }

    public void startGps() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Builds a dialog that cannot be dismissed by tapping outside it, asking the user to enable
     * location. Ok opens the system location settings through the static mContext, and Cancel only
     * closes the dialog.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Please enable location services for personalized features!")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reports whether the GPS location provider is on. It reads the static mContext, so it throws
     * if no row has been created yet.
     */
    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Binding uses both fields on every row, so both row layouts must contain the txtTitle and
     * vwLine ids.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View vwLine;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.txtTitle);
            vwLine = view.findViewById(R.id.vwLine);
        }
    }


}
