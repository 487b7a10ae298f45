/*
 * Feeds a ViewPager with one inflated page per Resource and loads that resource's file into the
 * page's ImageView through Picasso, with an optional fade-in when the load succeeds. setItems
 * replaces the list and asks for a refresh. Because getItemPosition always answers POSITION_NONE,
 * every live page is destroyed and rebuilt on each refresh. instantiateItem adds each page to the
 * container and destroyItem removes it, and the inflated view itself serves as the page's key
 * object.
 */
package com.quadazo.ccranch.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.Resource;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SlideImageViewAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * Starts empty so getCount is 0 before setItems. setItems keeps the caller's list object
     * itself, so later edits to that list need another notifyDataSetChanged, and a null list would
     * make getCount throw.
     */
    private List<Resource> urls = new ArrayList<>();

    public SlideImageViewAdapter(Context context) {
        this.mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<Resource> array) {
        urls = array;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object is the view returned by instantiateItem, so the cast requires the pager_item
        // layout's root to be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard and recreate every page on notifyDataSetChanged,
        // so new items appear even when the count is unchanged.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        container.addView(itemView);

        // Only fade in images that load asynchronously, not ones served synchronously from cache
        final AtomicBoolean playAnimation = new AtomicBoolean(true);

        // The image is only ever shrunk: onlyScaleDown leaves a picture smaller than 1024x720 at
        // its own size and scales larger ones down to fit those bounds.
        Picasso.get()
                .load(String.format("%s", urls.get(position).file))
                .resize(1024, 720)
                .onlyScaleDown()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        if(playAnimation.get()){
                            // Fades from 10% opacity to fully opaque over 500 ms, starting slowly
                            // and speeding up.
                            Animation animation = new AlphaAnimation((float) 0.1, 1);
                            animation.setInterpolator(new AccelerateInterpolator());
                            animation.setDuration(500);
                            imageView.startAnimation(animation);
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

        playAnimation.set(false);


        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the itemView returned by instantiateItem, so this detaches the same view
        // that was added there.
        container.removeView((View) object);
    }


    /**
     * Static helper that works on any view, not only pages: it animates the view's alpha property
     * from 0.1 to 1 over 2200 ms through a one-animator set.
     */
    public static void setAlphaAnimation(View v) {
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(v, "alpha", 0.1f, 1f);
        alphaAnimation.setDuration(2200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnimation);
        animatorSet.start();
    }


}
