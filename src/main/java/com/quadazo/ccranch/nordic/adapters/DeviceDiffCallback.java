package com.quadazo.ccranch.nordic.adapters;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Compares two device lists the way DevicesAdapter shows them: no row before the first list
 * arrives, then one row bound to the first device (a hidden row while the list is empty).
 */
public class DeviceDiffCallback extends DiffUtil.Callback {
    private final List<DiscoveredBluetoothDevice> oldList;
    private final List<DiscoveredBluetoothDevice> newList;

    DeviceDiffCallback(@Nullable final List<DiscoveredBluetoothDevice> oldList,
                       @Nullable final List<DiscoveredBluetoothDevice> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        // Any non-null list is one row, an empty one included; null means no row yet.
        return oldList != null ? 1 : 0;
    }

    @Override
    public int getNewListSize() {
        return newList != null ? 1 : 0;
    }

    @Override
    public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
        // The positions are ignored, since there is at most one row, at position 0.
        final DiscoveredBluetoothDevice oldDevice = first(oldList);
        final DiscoveredBluetoothDevice newDevice = first(newList);
        // Two empty or missing lists count as the same; one empty and one not do not.
        if (oldDevice == null || newDevice == null)
            return oldDevice == newDevice;
        // Devices are equal by Bluetooth address.
        return oldDevice.equals(newDevice);
    }

    @Override
    public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
        final DiscoveredBluetoothDevice oldDevice = first(oldList);
        final DiscoveredBluetoothDevice newDevice = first(newList);
        if (oldDevice == null || newDevice == null)
            return oldDevice == newDevice;
        // The same entry is kept and updated between lists, so a new name shows as a change.
        return TextUtils.equals(oldDevice.getName(), newDevice.getName()) && !newDevice.hasNameChanged();
    }

    @Nullable
    private static DiscoveredBluetoothDevice first(@Nullable final List<DiscoveredBluetoothDevice> list) {
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }
}
