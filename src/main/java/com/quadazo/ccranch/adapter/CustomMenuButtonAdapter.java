/*
 * Displays a list of Menus as buttons in a RecyclerView. The first menu is not drawn in the list;
 * the caller's external first-button layout is shown for it instead. Each bind wires click
 * handlers that pass the whole list and the chosen menu to onCustomMenuListener. The external
 * button always reports the first menu and sets MainActivity.doublePressed before doing so.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.model.Menus;
import com.quadazo.ccranch.utils.CommonUtils;

import java.util.List;

public class CustomMenuButtonAdapter extends RecyclerView.Adapter<CustomMenuButtonAdapter.MyViewHolder> {


    Context mContext;
    private List<Menus> placesList;
    /**
     * Static, so it is shared by every instance; the constructor resets it to 0.
     */
    public static int selectedItem = 0;
    private onCustomMenuListener customMenuListener;
    /**
     * Views owned by the caller; the adapter only toggles their visibility and click handling.
     */
    private LinearLayout firstMenuButtonLayout;
    private TextView firstCustomMenuButton;



    public interface onCustomMenuListener {
        void onCustomMenuClick(List<Menus> navigationObjects, Menus selectedMenu);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView firstButtonImage;
        public View vwLine;
        public LinearLayout firstMenuItem;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.txtTitle);
            vwLine = view.findViewById(R.id.first_view);
            firstMenuItem = (LinearLayout) view.findViewById(R.id.first_menu);
            firstButtonImage = view.findViewById(R.id.home_image);
        }
    }


    public CustomMenuButtonAdapter(Context context, List<Menus> menus, onCustomMenuListener moreMenuFragment, LinearLayout firstMenuButton, TextView first_custom_menu_button) {
        this.placesList = menus;
        this.selectedItem = 0;
        this.customMenuListener = moreMenuFragment;
        this.firstMenuButtonLayout = firstMenuButton;
        this.firstCustomMenuButton = first_custom_menu_button;

    }

    @Override
    public CustomMenuButtonAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The context is taken from the parent here rather than from the constructor.
        mContext = parent.getContext();


        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_menu_button_layout, parent, false);

        return new CustomMenuButtonAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CustomMenuButtonAdapter.MyViewHolder holder, int position) {
        // The menu is stored as the row's tag so it can be read back from the view.
        holder.itemView.setTag(placesList.get(position));
        Menus customMenuDynamicObject = placesList.get(position);
        // The "my_feed" entry shows no title text.
        if (placesList.get(position).getStrId() != null && placesList.get(position).getStrId().equals("my_feed")) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(customMenuDynamicObject.getName());
        }

        CommonUtils.setDynamicFontSize(holder.title, 14);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Position 0 hides its in-list item and shows the caller's first button in its place.
        if (position == 0) {
            holder.firstMenuItem.setVisibility(View.GONE);
            firstMenuButtonLayout.setVisibility(View.VISIBLE);
        } else {
            holder.firstMenuItem.setVisibility(View.VISIBLE);
            // The other rows get 30-pixel left, top and right margins and hide their divider and
            // icon.
            params.setMargins(30, 30, 30, 0);
            holder.firstMenuItem.setLayoutParams(params);
            holder.vwLine.setVisibility(View.GONE);
            holder.firstButtonImage.setVisibility(View.GONE);
        }

        // The lambda captures the bound position, so a tap reports the menu at that index.
        holder.firstMenuItem.setOnClickListener(view -> customMenuListener.onCustomMenuClick(placesList, placesList.get(position)));



        // Reassigned on every bind with the same behavior; the size check avoids get(0) on an
        // empty list.
        firstMenuButtonLayout.setOnClickListener(view -> {
            MainActivity.doublePressed = true;
           if (placesList.size() > 0)
               customMenuListener.onCustomMenuClick(placesList, placesList.get(0));});

    }

    @Override
    public int getItemViewType(int position) {
        // Returns the list size for every position, so all rows share a single view type.
        return placesList.size();
    }


    @Override
    public int getItemCount() {
        return placesList.size();
    }
}
