/*
 * Draws a row of menu buttons, highlights the one at the selected index, and reports the chosen
 * menu id to an onPlaceSmartButtonClick listener. The selection lives in two static fields shared
 * by every instance, and each constructor resets both to 0. A tap moves the selection, rebinds the
 * old and new rows, and stores the id before calling back. The first item is also reported once
 * after a delay if nothing else has been chosen by then.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.Menus;

import java.util.List;

public class PASmartButtonAdapter extends RecyclerView.Adapter<PASmartButtonAdapter.MyViewHolder> {

    private List<Menus> placesList;
    private onPlaceSmartButtonClick onPlaceSmartButtonClick;
    /**
     * Static, so other code can read the current index and id without holding the adapter; a new
     * adapter resets both to 0.
     */
    public static int selectedItem;
    public static int selectedButtonId;
    /**
     * Assigned in onCreateViewHolder, not from the constructor's context argument, so binding
     * relies on a holder having been created first, as RecyclerView always does.
     */
    Context mContext;
    boolean first_time = false;

    public PASmartButtonAdapter(Context context,List<Menus> placesList, onPlaceSmartButtonClick onPlaceSmartButtonClick) {
        this.placesList = placesList;
        selectedItem=0;
        selectedButtonId=0;
        this.onPlaceSmartButtonClick = onPlaceSmartButtonClick;

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View vwLine;


        public MyViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.txtTitle);
            vwLine = (View) view.findViewById(R.id.vwLine);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext =parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_smartbutton_list, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.itemView.setTag(placesList.get(position));
        Menus menu = placesList.get(position);
        holder.title.setText(menu.getName());
        // Every bind first applies the unselected style, so a recycled holder that was highlighted
        // loses it; the selected row then gets the white style.
        holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button));
        holder.title.setTextColor(mContext.getResources().getColor(R.color.smartbuttoncolor));
        if (selectedItem == position) {
            holder.title.setBackground(mContext.getResources().getDrawable(R.drawable.bg_button_smart_button_white_bg));
            holder.title.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        // Only the last button shows the line view; all other rows hide it.
        if (position == placesList.size()-1) {
            holder.vwLine.setVisibility(View.VISIBLE);
        }else{
            holder.vwLine.setVisibility(View.GONE);
        }


        holder.itemView.setOnClickListener(view -> {
            int prevSelectedItem = selectedItem;
            selectedItem = position;
            // Both the old and the new row are rebound so that only one stays highlighted; tapping
            // the already selected row notifies the same position twice.
            notifyItemChanged(prevSelectedItem);
            notifyItemChanged(selectedItem);

            selectedButtonId= placesList.get(position).getId();

            onPlaceSmartButtonClick.onPlaceButtonClick(placesList.get(position).getId());

        });


        // On the first bind of item 0, the first item's id is reported after 3000 ms as the
        // default choice, unless another item has been tapped by then; the flag stops this from
        // repeating when the view is rebound.
        if(position == 0 && ! first_time ){
            first_time=true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (selectedItem == 0) {
                        selectedButtonId=placesList.get(0).getId();

                        onPlaceSmartButtonClick.onPlaceButtonClick(placesList.get(0).getId());
                    }
                }
            }, 3000);
        }


    }

    public interface onPlaceSmartButtonClick{
        void onPlaceButtonClick(int placeId);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row returns the same view type, equal to the list size, so all rows share one view
        // pool.
        return placesList.size();
    }

    @Override
    public int getItemCount() {
        return placesList.size();
    }
}
