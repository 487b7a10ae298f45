/*
 * Callback that receives the SmartButtonModel.SmartButton that was clicked.
 */
package com.quadazo.ccranch.interfaces;

import com.quadazo.ccranch.model.SmartButtonModel;

public interface SmartButtonClickHandler {
    void onSmartButtonClick(SmartButtonModel.SmartButton button);
}
