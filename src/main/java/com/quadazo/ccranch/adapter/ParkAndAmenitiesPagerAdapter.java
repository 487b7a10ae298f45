/*
 * Pages through OPA entries in a ViewPager. Each page is built from the same item layout as the
 * list adapter, with a placeholder image and a colored Open Now or Closed label, and a tap opens
 * PADetailsFragment through MainActivity. instantiateItem inflates a fresh page and adds it to the
 * container, and destroyItem removes it again. getItemPosition reports every page as gone, so
 * notifyDataSetChanged rebuilds all of them.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.fragment.PADetailsFragment;
import com.quadazo.ccranch.model.OPA;
import com.quadazo.ccranch.ui.CustomFonts.TextViewBold;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ParkAndAmenitiesPagerAdapter extends PagerAdapter {

    private List<OPA> opalist = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public ParkAndAmenitiesPagerAdapter(Context context, List<OPA> opalist) {
        this.mContext = context;
        this.opalist = opalist;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.view_pa_item, container, false);

        // The casts require the title and state views in view_pa_item to be TextViewBold
        // instances, or a ClassCastException is thrown.
        TextViewBold tvPANAme = (TextViewBold) itemView.findViewById(R.id.view_pa_item_tv_title);
        TextViewBold tvState = (TextViewBold) itemView.findViewById(R.id.view_pa_item_tv_state);
        ImageView ivPAImage = (ImageView) itemView.findViewById(R.id.view_pa_item_iv);

        final OPA opa;
        opa = opalist.get(position);
        tvPANAme.setText(opa.name);
        if (opa.resources != null && !opa.resources.isEmpty() && !TextUtils.isEmpty(opa.resources.get(0).file)) {
            // The placeholder is shown while the remote image loads, and it is also the whole
            // image when there is no file.
            Picasso.get().load(String.format("%s", opa.resources.get(0).file))
                    .resize(1024, 720).onlyScaleDown().placeholder(R.drawable.placeholder).into(ivPAImage);
        } else {
            Picasso.get().load(R.drawable.placeholder).resize(1024, 720).onlyScaleDown().into(ivPAImage);

        }

        // The label color follows the open state; entries that are not parks, or that lack the
        // "opening" feature, hide the label.
        if (opa.isFromWhich.equalsIgnoreCase(mContext.getString(R.string.parks_amp_amenities))) {
            if (opa.getUi_features().contains("opening")) {
                tvState.setVisibility(View.VISIBLE);
                if (opa.isOpenNow) {
                    tvState.setText("Open Now");
                    tvState.setTextColor(mContext.getResources().getColor(R.color.opennowcolor));
                } else {
                    tvState.setText("Closed");
                    tvState.setTextColor(mContext.getResources().getColor(R.color.closedcolor));
                }
            } else {
                tvState.setVisibility(View.GONE);
            }
        } else if (opa.isFromWhich.equalsIgnoreCase(mContext.getString(R.string.clubs))) {
            tvState.setVisibility(View.GONE);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (opa.isFromWhich.equalsIgnoreCase(mContext.getString(R.string.parks_amp_amenities))) {
                    gotoPark(String.valueOf(opa.id));
                } else if (opa.isFromWhich.equalsIgnoreCase(mContext.getString(R.string.clubs))) {
                    gotoClub(String.valueOf(opa.id));
                }
            }
        });
        // The page is added to the container itself and returned as its key, which
        // isViewFromObject then compares against.
        container.addView(itemView);
        return itemView;
    }

    private void gotoClub(String id) {
        ((MainActivity) mContext).showLogoTitle(true);
        ((MainActivity) mContext).showHideToolBar(false);
        ((MainActivity) mContext).replaceFragment(PADetailsFragment.newInstance(Integer.parseInt(id), mContext.getString(R.string.clubs)), true);
    }

    private void gotoPark(String id) {
        ((MainActivity) mContext).showLogoTitle(true);
        ((MainActivity) mContext).showHideToolBar(true);
        ((MainActivity) mContext).replaceFragment(PADetailsFragment.newInstance(Integer.parseInt(id), mContext.getString(R.string.parks_amp_amenities)), true);
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the page view returned by instantiateItem, so removing it detaches that page.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return opalist.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is cast to LinearLayout, so the root of view_pa_item must be a LinearLayout, or
        // the pager throws a ClassCastException.
        return view == ((LinearLayout) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every page makes the pager destroy and re-instantiate all
        // pages on notifyDataSetChanged, so list changes always show.
        return POSITION_NONE;
    }

}
