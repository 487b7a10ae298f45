package com.quadazo.ccranch.adapter;

import com.quadazo.ccranch.model.Event;

/**
 * The feed's event rows (MyRanchLifeAdapter, EventsGridAdapter) report taps on an event through
 * this adapter's Listener.
 */
public class FeedAdapter {

    /**
     * Called with the event whose row was tapped, to open its details.
     */
    public interface Listener {
        void onBtnEditClicked(Event event);
    }
}
