/*
 * A text field that shows the regular font weight whichever constructor builds it.
 */
package com.quadazo.ccranch.ui.CustomFonts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText in the app's regular font weight.
 */
public class EditText extends AppCompatEditText {

    public EditText(Context context) {
        super(context);
        init();
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout preview skips the asset load and keeps the default face; elsewhere the face
        // comes from the shared Fonts cache.
        if (!isInEditMode()) {
            setTypeface(Fonts.get(getContext(), Fonts.REGULAR));
        }
    }
}
