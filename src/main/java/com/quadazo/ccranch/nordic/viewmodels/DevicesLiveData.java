package com.quadazo.ccranch.nordic.viewmodels;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.quadazo.ccranch.nordic.BLEUtils;
import com.quadazo.ccranch.nordic.adapters.DiscoveredBluetoothDevice;
import com.quadazo.ccranch.nordic.profile.BlinkyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The door devices found by a BLE scan. Only devices that advertise the door service or carry a
 * door device name are kept, nearest (strongest signal) first. The value stays null until the
 * first door device is found.
 */
public class DevicesLiveData extends LiveData<List<DiscoveredBluetoothDevice>> {
    /**
     * This is wrapped as a ParcelUuid because ScanRecord.getServiceUuids holds that type, so
     * contains() compares like with like.
     */
    private static final ParcelUuid ALO_SERVICE = new ParcelUuid(BlinkyManager.ALO_SERVICE_UUID);

    private final List<DiscoveredBluetoothDevice> devices = new ArrayList<>();
    private final BluetoothAdapter bluetoothAdapter;
    private boolean scanning;

    public DevicesLiveData(@NonNull final Context context) {
        final BluetoothManager manager = (BluetoothManager) context.getApplicationContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // This is null when there is no Bluetooth service; every scan call then returns without
        // doing anything.
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
    }

    /**
     * Starts a low-latency scan with an empty list. Nothing happens while Bluetooth is off or a
     * scan is already running.
     */
    public void startScan() {
        if (scanning || bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
            return;
        final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        // The scanner can be null when Bluetooth is not on.
        if (scanner == null)
            return;
        // The list is cleared for each scan. Observers keep the old value until the new scan posts
        // its first door device.
        devices.clear();
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // There is no scan filter, so every advertisement arrives and isDoorDevice picks out the
        // door devices.
        scanner.startScan(null, settings, scanCallback);
        scanning = true;
    }

    public void stopScan() {
        if (!scanning)
            return;
        // This is cleared before the adapter check, so a later startScan is allowed even when
        // Bluetooth went off and stopScan could not be called.
        scanning = false;
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
            return;
        final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.stopScan(scanCallback);
    }

    /**
     * Adds or updates the device of a scan result if it is a door device, and publishes the list
     * sorted by signal strength.
     *
     * @return whether the result was kept.
     */
    boolean deviceDiscovered(@NonNull final ScanResult result) {
        DiscoveredBluetoothDevice device = null;
        for (final DiscoveredBluetoothDevice known : devices) {
            // A device already in the list is updated without the door test being repeated.
            if (known.matches(result)) {
                device = known;
                break;
            }
        }
        if (device == null) {
            // An unknown device that is not a door device is dropped without a new value being
            // posted.
            if (!isDoorDevice(result))
                return false;
            device = new DiscoveredBluetoothDevice(result);
            devices.add(device);
        } else {
            device.update(result);
        }
        // The list is sorted by descending RSSI, so a device at -40 dBm comes before one at -70
        // dBm.
        Collections.sort(devices, (a, b) -> Integer.compare(b.getRssi(), a.getRssi()));
        // postValue may be called from any thread. The copy keeps observers' list apart from later
        // edits of devices.
        postValue(new ArrayList<>(devices));
        return true;
    }

    private static boolean isDoorDevice(@NonNull final ScanResult result) {
        final ScanRecord record = result.getScanRecord();
        if (record == null)
            return false;
        final List<ParcelUuid> uuids = record.getServiceUuids();
        // The advertised service is checked first; the name is used only when the service is not
        // listed.
        if (uuids != null && uuids.contains(ALO_SERVICE))
            return true;
        final String name = record.getDeviceName();
        return name != null && BLEUtils.isBleuDevice(name);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            deviceDiscovered(result);
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            for (final ScanResult result : results)
                deviceDiscovered(result);
        }

        @Override
        public void onScanFailed(final int errorCode) {
            // Once this is cleared, a new startScan is accepted after a failure.
            scanning = false;
            BLEUtils.showLog("BLE scan failed: " + errorCode);
        }
    };
}
