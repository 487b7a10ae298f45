/*
 * Dialog callback that passes along the chosen SmartButtonModel.SmartButton.
 */
package com.quadazo.ccranch.interfaces;

import com.quadazo.ccranch.model.SmartButtonModel;

public interface SmartButtonDialogClickHandler {
    void SmartButtonDialogClick(SmartButtonModel.SmartButton buttondata);
}
