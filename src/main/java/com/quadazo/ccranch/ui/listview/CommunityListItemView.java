package com.quadazo.ccranch.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.quadazo.ccranch.R;

/**
 * A row of the community list: the event's picture, title, subtitle, time and status badges
 * (layout view_community_list_item); the whole row is the view_community_item_fl_parent frame.
 */
public class CommunityListItemView extends FrameLayout {

    public CommunityListItemView(Context context) {
        // This chains to the two-argument constructor, so both paths inflate the layout.
        this(context, null);
    }

    public CommunityListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true, the layout's content becomes the children of this frame.
        LayoutInflater.from(context).inflate(R.layout.view_community_list_item, this, true);
    }
}
