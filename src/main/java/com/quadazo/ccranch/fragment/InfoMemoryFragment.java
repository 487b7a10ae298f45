/*
 * Reads the selected memory from the static GoogleMapFragment.memoryObject while inflating the
 * view. onViewCreated then loads that memory's upload URL into the card image with Picasso. The
 * static field must be set before this fragment's view is created.
 */
package com.quadazo.ccranch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.Memory;
import com.squareup.picasso.Picasso;

/**
 * Shows the image of the selected memory marker on the map.
 */

public class InfoMemoryFragment extends BaseFragment {

    private Memory memory;

    public InfoMemoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.memory_marker_layout, container, false);
        // This is a snapshot taken at inflation; later changes to the static field do not reach an
        // already-built view.
        memory = GoogleMapFragment.memoryObject;
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView imageView;
        try {
            imageView = (ImageView) view.findViewById(R.id.card_memory_image);
            // Loading is skipped when the memory is missing or its URL is null or empty. Any
            // exception thrown here is printed and the image is left unset.
            if (memory != null && memory.getUpload().getUrl() != null && !memory.getUpload().getUrl().isEmpty()) {
                Picasso.get()
                        .load(String.format("%s", memory.getUpload().getUrl()))
                        .into(imageView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
