/*
 * A text view that shows the regular font weight whichever constructor builds it.
 */
package com.quadazo.ccranch.ui.CustomFonts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView in the app's regular font weight.
 */
public class TextViewRegular extends AppCompatTextView {

    public TextViewRegular(Context context) {
        super(context);
        init();
    }

    public TextViewRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Skipped in the layout preview; otherwise it shares the same cached regular face that
        // EditText and CustomTextViewRegular use.
        if (!isInEditMode()) {
            setTypeface(Fonts.get(getContext(), Fonts.REGULAR));
        }
    }
}
