// Stand-in for the appolica interactive-info-window library (not served by Maven Central): the
// FrameLayout that wraps the map; InfoWindowManager adds the info window's container on top of
// the map inside it.
package com.appolica.interactiveinfowindow.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TouchInterceptFrameLayout extends FrameLayout {

    public TouchInterceptFrameLayout(Context context) {
        super(context);
    }

    public TouchInterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
