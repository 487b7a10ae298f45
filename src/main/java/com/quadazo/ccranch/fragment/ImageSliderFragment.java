/*
 * Shows the gallery images in a ViewPager that opens at a chosen index, with a cancel image that
 * pops the fragment. newInstance stores the list and index in a Bundle. Init reads them back, sets
 * the pager adapter, and then jumps to the stored page.
 */
package com.quadazo.ccranch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.adapter.ImageSliderPagerAdapter;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.utils.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageSliderFragment extends BaseFragment {

    public static final String ARGS_IMAGEGALLERYLIST = "image_gallery_list";
    /**
     * The key value is "title", the same string as ImageGalleryFragment's title key, but here it
     * holds an int position. Init reads it back with that same literal.
     */
    private static final String ARGS_POS = "title";
    List<SmartButtonModel.ImageGallery> listImages = new ArrayList<>();
    private ViewPager vpGalleryPager;
    /**
     * Stays 0 when there are no arguments, so the pager starts on the first page.
     */
    private int position = 0;

    public ImageSliderFragment() {
        // Required empty public constructor
    }


    /**
     * @return A new instance of fragment ImageSliderFragment.
     */
    public static ImageSliderFragment newInstance(List<SmartButtonModel.ImageGallery> imageGallery, int position) {
        ImageSliderFragment fragment = new ImageSliderFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_IMAGEGALLERYLIST, (Serializable) imageGallery);
        args.putInt(ARGS_POS, position);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_imageslider, container, false);
        Init(v);
        return v;
    }

    private void Init(View v) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            listImages = (List<SmartButtonModel.ImageGallery>) bundle.getSerializable("image_gallery_list");
            // For example, newInstance(list, 3) stores 3 under "title", position becomes 3, and
            // the pager shows the fourth image.
            position = bundle.getInt("title");
            // Clears the title only when arguments are present.
            setTitle("");
        }

        vpGalleryPager = v.findViewById(R.id.vpImageSlider);
        vpGalleryPager.setAdapter(new ImageSliderPagerAdapter(listImages));
        // Called after setAdapter so the index refers to the adapter's pages.
        vpGalleryPager.setCurrentItem(position);

        ImageView btnn = v.findViewById(R.id.iv_cancel);
        btnn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handle ImageView btn click
                popFragment();
            }
        });
    }

    /**
     * Same home handling as the gallery: clears CommonUtils.notNeeded, pops, and returns true.
     * Other items go to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        try {

            if (android.R.id.home == item.getItemId()) {
                CommonUtils.notNeeded = false;
                popFragment();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);

    }


}
