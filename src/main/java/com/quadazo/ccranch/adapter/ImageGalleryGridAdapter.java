/*
 * Shows gallery thumbnails in a RecyclerView grid, with Glide loading each item's thumbnail URL
 * into a card's ImageView. A tap on a card passes the whole list and that position to the
 * onBtnClicked callback. The adapter reads the caller's list itself, so the caller must notify it
 * after changing that list.
 */
package com.quadazo.ccranch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.model.SmartButtonModel;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryGridAdapter extends RecyclerView.Adapter<ImageGalleryGridAdapter.Viewholder> {

    Context mContext;
    /**
     * The constructor replaces this empty initial list with the caller's list.
     */
    List<SmartButtonModel.ImageGallery> listGallery = new ArrayList<>();
    /**
     * Told of a tapped card, with the list and its position.
     */
    private final ImageGalleryGridAdapter.onBtnClicked onBtnClick;

    public ImageGalleryGridAdapter(Context mContext, List<SmartButtonModel.ImageGallery> listGallery, ImageGalleryGridAdapter.onBtnClicked onBtnClicked) {
        super();
        this.mContext = mContext;
        this.listGallery = listGallery;
        this.onBtnClick = onBtnClicked;
    }

    @NonNull
    @Override
    public Viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_image_grid, parent, false);
        return new Viewholder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull Viewholder holder, final int position) {
        final SmartButtonModel.ImageGallery currentItem = listGallery.get(position);
        // Glide.with ties the load to the context's lifecycle, and into replaces any earlier load
        // on this reused ImageView.
        Glide.with(mContext).load(currentItem.getThumbnail_url()).into(holder.view_item_iv);

        holder.cv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the position captured at bind time, which can fall out of date if items
                // move without the row being rebound.
                onBtnClick.onbtnClick(listGallery, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listGallery.size();
    }

    public class Viewholder extends RecyclerView.ViewHolder {
        ImageView view_item_iv;
        CardView cv_image;

        /**
         * Both views come from raw_image_grid and are looked up once per holder.
         */
        public Viewholder(@NonNull View itemView) {
            super(itemView);
            view_item_iv = (ImageView) itemView.findViewById(R.id.view_item_iv);
            cv_image = (CardView) itemView.findViewById(R.id.cv_image);
        }
    }

    public interface onBtnClicked {
        void onbtnClick(List<SmartButtonModel.ImageGallery> listGallery, int pos);
    }
}
