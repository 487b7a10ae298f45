// Stand-in for Nordic's ble-livedata library (no.nordicsemi.android.ble.livedata, not served by
// Maven Central): a BleManager (the served no.nordicsemi.android.ble 2.7.5) that observes its own
// connection and publishes it as LiveData in the public field state.
package no.nordicsemi.android.ble.livedata;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.livedata.state.ConnectionState;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

public abstract class ObservableBleManager extends BleManager {

    private final MutableLiveData<ConnectionState> connectionState = new MutableLiveData<>();

    /** The connection state; the manager's callbacks run on the main thread. */
    public final LiveData<ConnectionState> state = connectionState;

    public ObservableBleManager(@NonNull Context context) {
        super(context);
        setConnectionObserver(new ConnectionObserver() {
            @Override
            public void onDeviceConnecting(@NonNull BluetoothDevice device) {
                connectionState.setValue(ConnectionState.CONNECTING);
            }

            @Override
            public void onDeviceConnected(@NonNull BluetoothDevice device) {
                connectionState.setValue(ConnectionState.INITIALIZING);
            }

            @Override
            public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
                connectionState.setValue(new ConnectionState.Disconnected(reason));
            }

            @Override
            public void onDeviceReady(@NonNull BluetoothDevice device) {
                connectionState.setValue(ConnectionState.READY);
            }

            @Override
            public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
                connectionState.setValue(ConnectionState.DISCONNECTING);
            }

            @Override
            public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
                connectionState.setValue(new ConnectionState.Disconnected(reason));
            }
        });
    }
}
