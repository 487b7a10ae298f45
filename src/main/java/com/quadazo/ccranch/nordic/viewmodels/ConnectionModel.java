package com.quadazo.ccranch.nordic.viewmodels;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.quadazo.ccranch.nordic.adapters.DiscoveredBluetoothDevice;
import com.quadazo.ccranch.nordic.profile.BlinkyManager;

import no.nordicsemi.android.ble.livedata.state.ConnectionState;
import no.nordicsemi.android.log.Logger;

/**
 * The connection to the chosen door device, held by MainActivity. It connects through
 * BlinkyManager, publishes the connection state and opens the door once the device is ready.
 */
public class ConnectionModel extends AndroidViewModel {
    private final BlinkyManager blinkyManager;
    private BluetoothDevice device;

    public ConnectionModel(@NonNull final Application application) {
        super(application);
        // The manager is built on the application context, so it may outlive any activity that
        // uses this model.
        blinkyManager = new BlinkyManager(getApplication());
    }

    public LiveData<ConnectionState> getConnectionState() {
        return blinkyManager.state;
    }

    /**
     * Connects to the given device, leaving the device connected before if it is another one.
     */
    public void reconnect(@NonNull final DiscoveredBluetoothDevice target) {
        final BluetoothDevice targetDevice = target.getDevice();
        // Only a device with a different address is disconnected first. Reconnecting to the same
        // address goes straight to connect.
        if (device != null && !device.getAddress().equals(targetDevice.getAddress())
                && blinkyManager.isConnected()) {
            blinkyManager.disconnect().enqueue();
        }
        device = targetDevice;
        blinkyManager.setLogger(Logger.newSession(getApplication(), null, target.getAddress(), target.getName()));
        // The connect is retried up to 3 times, 100 ms apart. With autoConnect off it is a direct
        // connection attempt rather than a background wait for the device.
        blinkyManager.connect(targetDevice)
                .retry(3, 100)
                .useAutoConnect(false)
                .enqueue();
    }

    /**
     * Writes the FOB ID to the connected door device; the name is reported as the device used.
     */
    public void sendDataToDevice(final boolean isOpen, final String name, final Activity activity, final String fobId) {
        blinkyManager.openDoor(isOpen, name, activity, fobId);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // The link is dropped when the model is cleared. When not connected, nothing is enqueued
        // and device is left as is.
        if (blinkyManager.isConnected()) {
            device = null;
            blinkyManager.disconnect().enqueue();
        }
    }
}
