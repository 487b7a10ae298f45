package com.quadazo.ccranch.nordic;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.nordic.adapters.DevicesAdapter;
import com.quadazo.ccranch.nordic.viewmodels.DevicesLiveData;
import com.quadazo.ccranch.utils.CommonUtils;

/**
 * The dialog listing the door devices found nearby. Showing it starts a BLE scan; hiding it, or
 * closing it, stops the scan. One dialog is shown at a time.
 */
public class DeviceListDialog {

    private static Dialog dialog;
    private static DevicesLiveData devicesLiveData;

    private DeviceListDialog() {
    }

    /**
     * Scans for door devices and lists them; tapping one connects to it and, once it is ready,
     * sends the given FOB ID.
     */
    public static void showDialog(MainActivity activity, String fobId) {
        // Stops any earlier scan and dialog first, so only one is shown. Passing false shows no
        // "not found" message.
        hideDialog(false);
        // Captured locally, so the dismiss listener stops this dialog's scan even after
        // devicesLiveData is replaced or cleared.
        final DevicesLiveData liveData = new DevicesLiveData(activity);
        devicesLiveData = liveData;
        dialog = new Dialog(activity, R.style.DeviceListDialogTheme);
        dialog.setOwnerActivity(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_device_list);
        RecyclerView rvDevices = dialog.findViewById(R.id.rvDevices);
        rvDevices.setLayoutManager(new LinearLayoutManager(dialog.getContext()));
        rvDevices.setAdapter(new DevicesAdapter(activity, liveData, fobId));
        dialog.findViewById(R.id.btnCancelDevices).setOnClickListener(v -> hideDialog(false));
        // Closing by back press stops the scan too; a shake may open the list again.
        dialog.setOnDismissListener(d -> {
            liveData.stopScan();
            BLEUtils.blCanShake = true;
        });
        // The scan starts before the dialog is shown.
        liveData.startScan();
        dialog.show();
    }

    /**
     * Stops the scan and closes the dialog if it is showing.
     *
     * @param noDeviceFound when true, the user is told that no door device was found.
     */
    public static void hideDialog(boolean noDeviceFound) {
        if (devicesLiveData != null) {
            // The dismiss listener stops the same scan again, so stopScan is called twice on each
            // close.
            devicesLiveData.stopScan();
            devicesLiveData = null;
        }
        if (dialog != null && dialog.isShowing()) {
            // Read before dismiss, for the message shown after it.
            Activity activity = dialog.getOwnerActivity();
            dialog.dismiss();
            if (noDeviceFound && activity != null && !activity.isFinishing())
                CommonUtils.showToastDialog(activity.getString(R.string.no_door_device_found), activity);
        }
        // Cleared even when the dialog is no longer showing, such as after a back press.
        dialog = null;
    }
}
