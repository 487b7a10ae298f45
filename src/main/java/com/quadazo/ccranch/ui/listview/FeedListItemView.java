package com.quadazo.ccranch.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quadazo.ccranch.R;

/**
 * A row of the feed: a top layer above a container that the adapter fills with the row's event
 * cards (layout view_feed_list_item).
 */
public class FeedListItemView extends LinearLayout {

    public FeedListItemView(Context context) {
        this(context, null);
    }

    public FeedListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set to vertical so the top layer stacks above the card container.
        setOrientation(VERTICAL);
        // With attachToRoot true, the layout's content becomes the children of this layout.
        LayoutInflater.from(context).inflate(R.layout.view_feed_list_item, this, true);
    }
}
