/*
 * A text view that shows the light font weight whichever constructor builds it.
 */
package com.quadazo.ccranch.ui.CustomFonts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView in the app's light font weight.
 */
public class TextViewLight extends AppCompatTextView {

    public TextViewLight(Context context) {
        super(context);
        init();
    }

    public TextViewLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Skipped in the layout preview, which keeps the default face; otherwise the one cached
        // Typeface per asset path is reused across views.
        if (!isInEditMode()) {
            setTypeface(Fonts.get(getContext(), Fonts.LIGHT));
        }
    }
}
