/*
 * Shows scanned Bluetooth devices from a DevicesLiveData as cards in a RecyclerView. The list is
 * observed against the activity's lifecycle, and each update is diffed against the previous list
 * before changes are dispatched. Tapping the connect text or the card container of a device whose
 * name BLEUtils.isBleuDevice accepts does four things: it hides the device dialog, reconnects
 * through MainActivity.connectionModel, replaces the activity's connection-state observer and, on
 * READY, sends the FOB ID given at construction. A delayed check closes the dialog if no devices
 * have arrived within five seconds.
 */
package com.quadazo.ccranch.nordic.adapters;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.nordic.BLEUtils;
import com.quadazo.ccranch.nordic.DeviceListDialog;
import com.quadazo.ccranch.nordic.viewmodels.DevicesLiveData;
import com.quadazo.ccranch.utils.CommonUtils;

import java.util.List;

import no.nordicsemi.android.ble.livedata.state.ConnectionState;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

    /**
     * Latest list from the live data. It stays null until the first update, and only while null
     * does getItemCount report zero.
     */
    private List<DiscoveredBluetoothDevice> devices;
    private Activity mActivity;
    /**
     * Sent to the device once the connection reaches READY; when null, a toast is shown instead.
     */
    private String mFobId;

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @FunctionalInterface
    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    final class ViewHolder extends RecyclerView.ViewHolder {

        MaterialCardView cvDeviceItem;
        MaterialTextView tvConnect;
        RelativeLayout rlContainer;
        TextView device_name;

        private ViewHolder(final View view) {
            super(view);
            tvConnect = (MaterialTextView) view.findViewById(R.id.tvConnect);
            rlContainer = view.findViewById(R.id.device_container);
            device_name = view.findViewById(R.id.device_name);
            cvDeviceItem = view.findViewById(R.id.cvDeviceItem);
        }
    }

    public DevicesAdapter(final MainActivity activity, final DevicesLiveData devicesLiveData, String fobID) {
        // IDs come from getItemId, which uses the device's hashCode, so RecyclerView can match
        // rows across diff updates.
        setHasStableIds(true);
        this.mActivity = activity;
        this.mFobId = fobID;
        devicesLiveData.observe(activity, devices -> {
            // On the first update the old list is still null. Passing false turns off move
            // detection, so a reordering is dispatched as removals plus insertions.
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                    new DeviceDiffCallback(this.devices, devices), false);
            // The field is replaced before dispatching so that the binds triggered by
            // dispatchUpdatesTo read the new list rather than the old one.
            this.devices = devices;
            diffResult.dispatchUpdatesTo(this);
        });
        // Hide the dialog if no device has been found after 5 seconds
        new Handler().postDelayed(() -> {
            // This reads the field, not the observer's parameter. The dialog is closed only if no
            // list has arrived or the latest one is empty five seconds after construction.
            if (devices == null || (devices != null && devices.size() <= 0))
                DeviceListDialog.hideDialog(true);
        }, 5000);

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Each tap replaces the activity's connection-state observer with one for the tapped device,
     * so each READY sends the FOB ID once. Nothing is sent
     * unless BLEUtils.isBleuDevice accepts the name.
     */
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // getItemCount returns 1 even for an empty non-null list, so position 0 can arrive here
        // with no devices; the card is then hidden rather than bound.
        if (devices != null && devices.size() > 0) {
            // Position is always 0 because getItemCount never exceeds 1, so only the first device
            // in the list is shown.
            final DiscoveredBluetoothDevice device = devices.get(position);
            final String name = device.getName();
            // A null or empty name shows the unknown_device text, but the click handlers still
            // pass the raw name to isBleuDevice.
            if (!TextUtils.isEmpty(name)) {
                holder.device_name.setText(name);
            } else {
                holder.device_name.setText(R.string.unknown_device);
            }
            // Visibility is reset because a recycled holder may have been hidden by the else
            // branch below.
            holder.cvDeviceItem.setVisibility(View.VISIBLE);
            holder.tvConnect.setOnClickListener(view -> {
                if (BLEUtils.isBleuDevice(name)) {
                    DeviceListDialog.hideDialog(false);
                    // Removing every observer registered for this activity drops the observers
                    // left by earlier taps. Without this, each READY would send the FOB ID once
                    // per earlier tap.
                    MainActivity.connectionModel.reconnect(device);
                    MainActivity.connectionModel.getConnectionState().removeObservers((LifecycleOwner) mActivity);
                    MainActivity.connectionModel.getConnectionState().observe((LifecycleOwner) mActivity, state -> {
                        switch (state.getState()) {
                            case CONNECTING:
                                Log.e("======>", "CONNECTING...");
                                break;
                            case INITIALIZING:
                                Log.e("======>", "INITIALIZING");
                                break;
                            case READY:
                                if (mFobId != null)
                                    MainActivity.connectionModel.sendDataToDevice(true, device.getName(), mActivity, mFobId);
                                else
                                    CommonUtils.showToastDialog(mActivity.getString(R.string.no_fobid_associated), mActivity);
                                break;
                            case DISCONNECTING:
                            case DISCONNECTED:
                                // DISCONNECTING shares this branch but only a Disconnected state
                                // carries a reason, so the instanceof check keeps the cast from
                                // failing; any reason other than REASON_NOT_SUPPORTED is logged as
                                // a time-out.
                                if (state instanceof ConnectionState.Disconnected) {
                                    if (((ConnectionState.Disconnected) state).getReason() == ConnectionObserver.REASON_NOT_SUPPORTED)
                                        Log.e("===>", "REASON_NOT_SUPPORTED");
                                    else
                                        Log.e("===>", "CONNECTION TIME OUT");
                                }
                                Log.e("======>", "DISCONNECTING...");
                                break;
                        }
                    });
                }
            });
            // Tapping anywhere on the container runs the same connect-and-send flow as the connect
            // text.
            holder.rlContainer.setOnClickListener(view -> {
                if (BLEUtils.isBleuDevice(name)) {
                    DeviceListDialog.hideDialog(false);
                    MainActivity.connectionModel.reconnect(device);
                    MainActivity.connectionModel.getConnectionState().removeObservers((LifecycleOwner) mActivity);
                    MainActivity.connectionModel.getConnectionState().observe((LifecycleOwner) mActivity, state -> {
                        switch (state.getState()) {
                            case CONNECTING:
                                Log.e("======>", "CONNECTING...");
                                break;
                            case INITIALIZING:
                                Log.e("======>", "INITIALIZING");
                                break;
                            case READY:
                                if (mFobId != null)
                                    MainActivity.connectionModel.sendDataToDevice(true, device.getName(), mActivity, mFobId);
                                else
                                    CommonUtils.showToastDialog(mActivity.getString(R.string.no_fobid_associated), mActivity);
                                break;
                            case DISCONNECTING:
                            case DISCONNECTED:
                                if (state instanceof ConnectionState.Disconnected) {
                                    if (((ConnectionState.Disconnected) state).getReason() == ConnectionObserver.REASON_NOT_SUPPORTED)
                                        Log.e("===>", "REASON_NOT_SUPPORTED");
                                    else
                                        Log.e("===>", "CONNECTION TIME OUT");
                                }
                                Log.e("======>", "DISCONNECTING...");
                                break;
                        }
                    });
                }
            });
        } else {
            holder.cvDeviceItem.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(final int position) {
        // Returns 0 while there is no list or the list is empty, which is the row that
        // onBindViewHolder hides.
        if (devices != null && devices.size() > 0)
            return devices.get(position).hashCode();
        return 0;
    }

    @Override
    public int getItemCount() {
        // The result is 1 whenever any list exists, even an empty one, and 0 only before the first
        // update.
        return devices != null ? 1 : 0;
    }

    public boolean isEmpty() {
        // True only before the first live-data update, since getItemCount checks for null, not
        // size.
        return getItemCount() == 0;
    }
}
