/*
 * A text view that shows the extra bold font weight whichever constructor builds it.
 */
package com.quadazo.ccranch.ui.CustomFonts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView in the app's extra bold font weight.
 */
public class TextViewExtraBold extends AppCompatTextView {

    public TextViewExtraBold(Context context) {
        super(context);
        init();
    }

    public TextViewExtraBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewExtraBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout preview skips the asset load and keeps the default face; at run time the face
        // comes from the shared Fonts cache.
        if (!isInEditMode()) {
            setTypeface(Fonts.get(getContext(), Fonts.EXTRA_BOLD));
        }
    }
}
