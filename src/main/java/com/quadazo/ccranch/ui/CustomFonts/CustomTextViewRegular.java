package com.quadazo.ccranch.ui.CustomFonts;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextView in the app's regular font weight (the one list rows and cards use). It is a
 * TextViewBold too, because the place rows' state view is read as either by the two adapters
 * that share view_pa_item.
 */
public class CustomTextViewRegular extends TextViewBold {

    public CustomTextViewRegular(Context context) {
        super(context);
        init();
    }

    public CustomTextViewRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTextViewRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * This runs after TextViewBold's own init, so the regular face replaces the bold one set
     * there.
     */
    private void init() {
        // In the layout editor the default face is shown.
        if (!isInEditMode()) {
            setTypeface(Fonts.get(getContext(), Fonts.REGULAR));
        }
    }
}
