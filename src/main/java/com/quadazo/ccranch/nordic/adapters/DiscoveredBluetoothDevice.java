package com.quadazo.ccranch.nordic.adapters;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A door device found by the scan, with the name it advertises and its latest signal strength.
 * Two entries are equal when they stand for the same Bluetooth device.
 */
public class DiscoveredBluetoothDevice {
    private final BluetoothDevice device;
    private String name;
    private int rssi;
    private boolean nameChanged;

    public DiscoveredBluetoothDevice(@NonNull final ScanResult scanResult) {
        device = scanResult.getDevice();
        // The name stays null when the first scan result advertises none.
        update(scanResult);
    }

    @NonNull
    public BluetoothDevice getDevice() {
        return device;
    }

    @NonNull
    public String getAddress() {
        return device.getAddress();
    }

    @Nullable
    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Whether the last scan result gave the device a different name from the one before.
     */
    public boolean hasNameChanged() {
        return nameChanged;
    }

    /**
     * Takes the signal strength and, when advertised, the name from a newer scan result of this
     * device.
     */
    public void update(@NonNull final ScanResult scanResult) {
        final ScanRecord record = scanResult.getScanRecord();
        final String advertisedName = record != null ? record.getDeviceName() : null;
        // Reset on every update, so the flag reflects only the latest result.
        nameChanged = false;
        // A missing or empty advertised name keeps the previous one, so a result without a name
        // never clears it.
        if (!TextUtils.isEmpty(advertisedName) && !advertisedName.equals(name)) {
            name = advertisedName;
            nameChanged = true;
        }
        rssi = scanResult.getRssi();
    }

    public boolean matches(@NonNull final ScanResult scanResult) {
        // Matched by address, the same rule as equals.
        return device.getAddress().equals(scanResult.getDevice().getAddress());
    }

    @Override
    public int hashCode() {
        // BluetoothDevice hashes by its address, which keeps this consistent with equals.
        return device.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof DiscoveredBluetoothDevice) {
            final DiscoveredBluetoothDevice that = (DiscoveredBluetoothDevice) o;
            return device.getAddress().equals(that.device.getAddress());
        }
        // Any other type never equals this object, since Object.equals compares identity.
        return super.equals(o);
    }
}
