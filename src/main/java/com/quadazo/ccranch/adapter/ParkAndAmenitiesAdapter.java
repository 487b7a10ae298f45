/*
 * Shows OPA entries as cards with a name, an image and, for parks-and-amenities entries that list
 * the "opening" UI feature, an Open Now or Closed label. A tap opens PADetailsFragment through the
 * hosting MainActivity. Each entry's category comes from its isFromWhich string, which is compared
 * case-insensitively with the parks_amp_amenities and clubs string resources. The same comparison
 * decides the toolbar setting and the fragment argument on a tap. The context must be a
 * MainActivity, because both navigation helpers cast it.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.fragment.PADetailsFragment;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.ui.CustomFonts.CustomTextViewRegular;
import com.quadazo.ccranch.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Adapter class representing adapter for the recycler view PA things
 */
public class ParkAndAmenitiesAdapter extends RecyclerView.Adapter<ParkAndAmenitiesAdapter.ViewHolder> {

    //Hosting activity context
    private Context mContext;
    //Data source for the adapter
    private List<OPA> opalist;

    public ParkAndAmenitiesAdapter(Context context, List<OPA> opalist) {
        this.mContext = context;
        this.opalist = opalist;
    }

    @Override
    public ParkAndAmenitiesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_pa_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        //Getting the object from list
        final OPA opa;
        opa = opalist.get(position);
        //Binding the values to the view holder object
        holder.tvPANAme.setText(opa.name);
        CommonUtils.setDynamicFontSize(holder.tvPANAme,17);
        // The first resource's file is loaded by Picasso and scaled down to fit 1024x720 only when
        // it is larger; an entry with no usable file gets the dark grey color resource. Formatting
        // with "%s" yields the same string.
        if (opa.resources != null && !opa.resources.isEmpty() && !TextUtils.isEmpty(opa.resources.get(0).file)) {
            Picasso.get().load(String.format("%s", opa.resources.get(0).file))
                    .resize(1024, 720).onlyScaleDown().into(holder.ivPAImage);
        } else {
            Picasso.get().load(R.color.bg_grey_dark).resize(1024, 720).onlyScaleDown().into(holder.ivPAImage);
        }

        //Setting the status based on type and features available
        if (opa.isFromWhich.equalsIgnoreCase(mContext.getString(R.string.parks_amp_amenities))) {
            if (opa.getUi_features().contains("opening")) {
                holder.tvState.setVisibility(View.VISIBLE);
                if (opa.isOpenNow) {
                    holder.tvState.setText("Open Now");
                } else {
                    holder.tvState.setText("Closed");
                }
            } else {
                // The state is hidden here and shown again above for a place with opening hours.
                holder.tvState.setVisibility(View.GONE);
            }
        } else if (opa.isFromWhich.equalsIgnoreCase(mContext.getString(R.string.clubs))) {
            holder.tvState.setVisibility(View.GONE);
        }
        //Setting the layout params to set margins
        if (position == opalist.size() - 1) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 40, 0);
            holder.relativeLayout.setLayoutParams(params);
        }
        //Click handler for the item layout
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (opa.isFromWhich.equalsIgnoreCase(mContext.getString(R.string.parks_amp_amenities))) {
                    // The numeric id is turned into a string here and parsed back to an int inside
                    // gotoPark and gotoClub.
                    gotoPark(String.valueOf(opa.id));
                } else if (opa.isFromWhich.equalsIgnoreCase(mContext.getString(R.string.clubs))) {
                    gotoClub(String.valueOf(opa.id));
                }
            }
        });
    }

    /**
     * Method to show the club details
     * @param id Club id
     */
    private void gotoClub(String id) {
        ((MainActivity) mContext).showLogoTitle(true);
        ((MainActivity) mContext).showHideToolBar(false);
        ((MainActivity) mContext).replaceFragment(PADetailsFragment.newInstance(Integer.parseInt(id), mContext.getString(R.string.clubs)), true);
    }

    /**
     * Method to show for PA details
     * @param id id of the PA
     */
    private void gotoPark(String id) {
        ((MainActivity) mContext).showLogoTitle(true);
        ((MainActivity) mContext).showHideToolBar(true);
        ((MainActivity) mContext).replaceFragment(PADetailsFragment.newInstance(Integer.parseInt(id), mContext.getString(R.string.parks_amp_amenities)), true);
    }

    @Override
    public int getItemCount() {
        return opalist.size();
    }

    /**
     * Static holder; the four views are looked up once when it is created, and the fragment's
     * layout ids must exist in view_pa_item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        //UI reference
        AppCompatTextView tvPANAme;
        CustomTextViewRegular tvState;
        ImageView ivPAImage;
        RelativeLayout relativeLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            // UI initialization
            tvPANAme = itemView.findViewById(R.id.view_pa_item_tv_title);
            tvState = itemView.findViewById(R.id.view_pa_item_tv_state);
            ivPAImage = itemView.findViewById(R.id.view_pa_item_iv);
            // This layout is both the click target and the view whose margins change for the last
            // card.
            relativeLayout = itemView.findViewById(R.id.view_pa_item_fl_parent);
        }
    }
}
