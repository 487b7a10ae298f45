/*
 * Feeds a ViewPager with one page per gallery image. Each page is a new ImageView that fills the
 * container; it is added to the container and returned as the page's key object. When the pager
 * destroys that position, the same view is removed again.
 */
package com.quadazo.ccranch.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.quadazo.ccranch.model.SmartButtonModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of a gallery's images, one full-size image per page loaded by Glide from the item's url.
 */
public class ImageSliderPagerAdapter extends PagerAdapter {

    private final List<SmartButtonModel.ImageGallery> listImages;

    public ImageSliderPagerAdapter(List<SmartButtonModel.ImageGallery> listImages) {
        // No list (no fragment arguments) gives an empty pager.
        this.listImages = listImages != null ? listImages : new ArrayList<>();
    }

    @Override
    public int getCount() {
        return listImages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The view returned by instantiateItem is also its key object, so an identity check
        // matches a page to its view.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_CENTER scales the whole image into the page and keeps its aspect ratio, so nothing
        // is cropped.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Glide loads in the background, so the page shows empty until the image arrives.
        Glide.with(container.getContext()).load(listImages.get(position).getUrl()).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the ImageView made in instantiateItem, so the cast holds.
        container.removeView((View) object);
    }
}
