package com.quadazo.ccranch.ui.CustomFonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's font weights from assets/fonts, each loaded once and shared by the views of this
 * package.
 */
class Fonts {

    static final String REGULAR = "fonts/raleway-regular.ttf";
    static final String BOLD = "fonts/raleway-bold.ttf";
    static final String EXTRA_BOLD = "fonts/raleway-extrabold.ttf";
    static final String LIGHT = "fonts/raleway-light.ttf";

    /**
     * Faces are keyed by asset path, so each one is created once per process and shared by all
     * views.
     */
    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * The method is synchronized because the HashMap is not safe for concurrent put and get.
     */
    static synchronized Typeface get(Context context, String path) {
        Typeface typeface = cache.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), path);
            cache.put(path, typeface);
        }
        return typeface;
    }
}
