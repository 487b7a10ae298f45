package com.quadazo.ccranch.nordic.profile.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * Turns what is read from and written to the door characteristic into a door state. The device
 * reports its state as one byte (0x01 open, 0x00 closed). A written FOB ID is an open command; the
 * single 0x00 byte is the close command.
 */
public abstract class DoorDataCallback implements ProfileDataCallback, DataSentCallback {
    private static final int STATE_CLOSED = 0x00;
    private static final int STATE_OPEN = 0x01;

    /**
     * Called with the door state read from the device or set by a sent command.
     */
    public abstract void onLedStateChanged(@NonNull final BluetoothDevice device, final boolean on);

    @Override
    public void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
        // The state is exactly one byte. Any other length is reported as invalid and no state is
        // guessed from it.
        if (data.size() != 1) {
            onInvalidDataReceived(device, data);
            return;
        }
        final int state = data.getIntValue(Data.FORMAT_UINT8, 0);
        if (state == STATE_OPEN) {
            onLedStateChanged(device, true);
        } else if (state == STATE_CLOSED) {
            onLedStateChanged(device, false);
        } else {
            onInvalidDataReceived(device, data);
        }
    }

    @Override
    public void onDataSent(@NonNull final BluetoothDevice device, @NonNull final Data data) {
        // An empty write carries no command, so it is passed on as invalid.
        if (data.size() == 0) {
            onInvalidDataReceived(device, data);
            return;
        }
        // Only the one-byte 0x00 closes. Any other write, such as a multi-byte FOB ID, counts as
        // an open command.
        final boolean closeCommand = data.size() == 1 && data.getIntValue(Data.FORMAT_UINT8, 0) == STATE_CLOSED;
        onLedStateChanged(device, !closeCommand);
    }
}
