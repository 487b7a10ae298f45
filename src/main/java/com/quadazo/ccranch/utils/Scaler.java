/*
 * Declares the operations of an object that holds a scale, applies it to a view, retracts it and
 * cancels its animations.
 */
package com.quadazo.ccranch.utils;

public interface Scaler {
    float getScale();

    float getCurrentScale();

    void setScale(float scale);

    void updateViewScale();

    void obtainInitialValues();

    void retractScale();

    void cancelAnimations();

    boolean isRetracting();

    void setShouldRestore(boolean shouldRestore);

    boolean isShouldRestore();

    int getInitialParentBottom();
}
