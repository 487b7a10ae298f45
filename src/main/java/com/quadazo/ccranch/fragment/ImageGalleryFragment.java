/*
 * Shows a titled vertical list of gallery images passed in through fragment arguments, and opens
 * an ImageSliderFragment at the tapped item's position. newInstance stores the list and title in a
 * Bundle, and onCreateView inflates the layout and calls Init to read them back. Init then
 * registers this fragment as the adapter's click callback and wires the back image to popFragment.
 * onbtnClick hides the host's logo title and toolbar before pushing the slider, and onResume hides
 * both again, so these two paths share the same host UI state.
 */
package com.quadazo.ccranch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.adapter.ImageGalleryGridAdapter;
import com.quadazo.ccranch.model.SmartButtonModel;
import com.quadazo.ccranch.utils.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageGalleryFragment extends BaseFragment implements ImageGalleryGridAdapter.onBtnClicked {

    /**
     * Its value matches ImageSliderFragment's list key, so both fragments store the list under the
     * same Bundle key.
     */
    public static final String ARGS_IMAGEGALLERYLIST = "image_gallery_list";
    private static final String ARGS_TITLE = "title";
    List<SmartButtonModel.ImageGallery> listImages = new ArrayList<>();
    private RecyclerView recycler_view;
    private AppCompatTextView galleryPageName;

    public ImageGalleryFragment() {
        // Required empty public constructor
    }


    /**
     * @return A new instance of fragment ImageGalleryFragment.
     */
    public static ImageGalleryFragment newInstance(List<SmartButtonModel.ImageGallery> imageGallery, String title) {
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        Bundle args = new Bundle();
        // The list must really implement Serializable, for example an ArrayList; otherwise this
        // cast throws ClassCastException.
        args.putSerializable(ARGS_IMAGEGALLERYLIST, (Serializable) imageGallery);
        args.putString(ARGS_TITLE, title);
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
        View v = inflater.inflate(R.layout.fragment_imagegallery, container, false);
        Init(v);
        return v;
    }

    private void Init(View v) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The literal equals ARGS_IMAGEGALLERYLIST. With no arguments, listImages keeps its
            // empty ArrayList, so the adapter still gets a non-null list.
            listImages = (List<SmartButtonModel.ImageGallery>) bundle.getSerializable("image_gallery_list");
        }
        recycler_view = (RecyclerView) v.findViewById(R.id.recycler_view);
        galleryPageName = v.findViewById(R.id.gallery_page_name);
        galleryPageName.setText(bundle.getString(ARGS_TITLE));
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself on item changes.
        recycler_view.setHasFixedSize(true);
        // reverseLayout is true, so position 0 sits at the bottom. With three images, index 0 is
        // at the bottom and index 2 is at the top.
        recycler_view.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true));
        recycler_view.setAdapter(new ImageGalleryGridAdapter(getContext(), listImages, this));


        ImageView btnn = (ImageView) v.findViewById(R.id.ivBackFromDetails);
        btnn.setOnClickListener(view -> {
            // Handle ImageView btn click
            popFragment();
        });


    }

    /**
     * Only the home item is handled: it clears CommonUtils.notNeeded and pops. Any other item, or
     * an exception, falls through to super.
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

    /**
     * The logo title and toolbar are hidden first. The push of the slider, which opens at
     * mPosition of mListImages, is handed to post as a Runnable rather than called directly.
     */
    public void onbtnClick(List<SmartButtonModel.ImageGallery> mListImages, int mPosition) {
        hideLgoTitle(false);
        showtoolbar(false);
        Fragment fragment = ImageSliderFragment.newInstance(mListImages, mPosition);
        post(
                new Runnable() {
                    @Override
                    public void run() {
                        pushFragment(fragment);
                    }
                }
        );


    }

    private void hideLgoTitle(boolean status) {

        // Does nothing when the host is not MainActivity; the same holds for showtoolbar.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showLogoTitle(status);
        }
    }

    private void showtoolbar(boolean stat) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showHideToolBar(stat);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the toolbar and logo title stay hidden whenever this fragment
        // becomes active again.
        showtoolbar(false);
        hideLgoTitle(false);
    }
}
