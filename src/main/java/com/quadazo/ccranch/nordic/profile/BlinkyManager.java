/*
 * Manages a BLE connection to a door device on top of the Nordic ObservableBleManager. On connect,
 * the GATT callback looks up the door characteristic in one service and accepts the device only if
 * that characteristic allows write requests; it then reads the current value into doorCallback and
 * enables notifications. doorCallback also receives each door write and updates the LiveData
 * returned by getDoorState. openDoor writes a FOB ID taken from UserPreferences and then reports
 * the device to the backend until one report succeeds. Low-level messages go to an optional
 * LogSession.
 */
package com.quadazo.ccranch.nordic.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.checkin.CommunityPassesAdapter;
import com.quadazo.ccranch.nordic.BLEUtils;
import com.quadazo.ccranch.nordic.profile.callback.DoorDataCallback;
import com.quadazo.ccranch.nordic.profile.data.BlinkyLED;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CommonUtils;

import java.util.UUID;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.livedata.ObservableBleManager;
import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.LogSession;
import no.nordicsemi.android.log.Logger;

public class BlinkyManager extends ObservableBleManager {
    public final static UUID ALO_SERVICE_UUID = UUID.fromString("00000001-2145-4c42-2054-4e41534f4c41");

    private final static UUID DOOR_CHARACTERISTIC_UUID = UUID.fromString("00000002-2145-4c42-2054-4e41534f4c41");

    /**
     * Backs getDoorState and is only set from doorCallback.
     */
    private final MutableLiveData<Boolean> ledState = new MutableLiveData<>();
    private BluetoothGattCharacteristic doorCharacteristic;
    private LogSession logSession;
    /**
     * Set by isRequiredServiceSupported. When false, shouldClearCacheWhenDisconnected asks the
     * library to clear the GATT cache on disconnect, so services are rediscovered on the next
     * connection.
     */
    private boolean supported;
    private boolean doorOpen;

    public BlinkyManager(@NonNull final Context context) {
        super(context);
    }

    @NonNull
    public final LiveData<Boolean> getDoorState() {
        return ledState;
    }

    @Override
    @NonNull
    protected BleManagerGattCallback getGattCallback() {
        return new BlinkyBleManagerGattCallback();
    }

    /**
     * Sets the log session to be used for low level logging.
     *
     * @param session the session, or null.
     */
    public void setLogger(@Nullable final LogSession session) {
        logSession = session;
    }

    @Override
    public void log(final int priority, @NonNull final String message) {
        // The priority is a Log.X constant, while the Logger accepts its log levels.
        Logger.log(logSession, LogContract.Log.Level.fromPriority(priority), message);
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        return !supported;
    }


    /**
     * Writes the stored FOB ID to the door characteristic to open the door.
     *
     * @param isOpen if <code>true</code> the open command wil be sent.
     */
    public void openDoor(boolean isOpen, String deviceAddress, Context mcontext, String fobId) {
        // doorCharacteristic is null before a supported device is connected and after
        // onServicesInvalidated, so calls at those times do nothing.
        if (doorCharacteristic == null)
            return;

        log(Log.VERBOSE, "Switching door lock  " + (isOpen ? "ON" : "OFF") + "...");

        // Prefer the pass FOB ID, fall back to the user's own FOB ID
        String strFobToWrite = "";
        UserPreferences preferences = UserPreferences.getInstance();
        // The written ID is read from UserPreferences: a non-empty pass FOB ID wins, otherwise the
        // user's FOB ID is used; if both are empty nothing is written.
        if (preferences.getPassFobID().length() > 0)
            strFobToWrite = preferences.getPassFobID();
        else
            strFobToWrite = preferences.getFobID();
        if (strFobToWrite.length() > 0) {
            // With isOpen false the BlinkyLED.turnOff() payload is written instead of the FOB
            // bytes; results go to doorCallback.
            writeCharacteristic(doorCharacteristic, isOpen ? new Data(BLEUtils.hexStringToByteArray(strFobToWrite)) : BlinkyLED.turnOff(),
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    .with(doorCallback).enqueue();
            // The toast and the tracking call run right after the write is queued, before the
            // device has acknowledged it.
            CommonUtils.showToastDialog(mcontext.getString(R.string.door_open_success_msg), mcontext);
            BLEUtils.blCanShake = true;
            updateBleDevice(deviceAddress, mcontext);
        } else
            BLEUtils.showLog("No FOB ID to open door");
    }

    private void updateBleDevice(String deviceAddress, Context mcontext) {
        // The flag is set only in onSuccess, so a failed tracking call leaves it false and the
        // next openDoor tries again.
        if (!BLEUtils.deviceTrakcedOnce) {
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("ble_id", deviceAddress);
            // For example, a selectedPass of 7 sends "7", while 0 or below sends an empty string.
            jsonObject.addProperty("conditional_user_role_id", String.valueOf(CommunityPassesAdapter.selectedPass > 0 ? CommunityPassesAdapter.selectedPass : ""));
            // Both fields are cleared on success, so after one successful report later requests
            // would send an empty value.
            jsonObject.addProperty("mobile_id_information", MainActivity.blFetchGuestRoles ? MainActivity.strMobIdInfo : "");
            // mcontext must be a FragmentActivity here or the cast throws a ClassCastException.
            apiService.trackBle(jsonObject).enqueue(new ApiCallback<JsonObject>((FragmentActivity) mcontext) {
                @Override
                public void onSuccess(JsonObject result) {
                    BLEUtils.deviceTrakcedOnce = true;
                    MainActivity.strMobIdInfo = "";
                    MainActivity.blFetchGuestRoles = false;
                    Log.e("======>", "Device tracking success...");
                }
            });
        }
    }

    /**
     * This callback notifies user interface of changes on the received data from remote device
     */
    private final DoorDataCallback doorCallback = new DoorDataCallback() {
        @Override
        public void onLedStateChanged(@NonNull final BluetoothDevice device, final boolean on) {
            doorOpen = on;
            log(LogContract.Log.Level.APPLICATION, "DOOR " + (on ? "OPEN" : "CLOSE"));
            ledState.setValue(on);
        }

        @Override
        public void onInvalidDataReceived(@NonNull final BluetoothDevice device,
                                          @NonNull final Data data) {
            log(Log.ERROR, "Invalid data received: " + data);
        }
    };

    /**
     * BluetoothGatt callbacks object.
     */
    private class BlinkyBleManagerGattCallback extends BleManagerGattCallback {

        @Override
        protected void initialize() {
            // The library calls this only after isRequiredServiceSupported returned true, so
            // doorCharacteristic is set. The read seeds the door state before notifications start.
            readCharacteristic(doorCharacteristic).with(doorCallback).enqueue();
            enableNotifications(doorCharacteristic).enqueue();
        }

        @Override
        public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(ALO_SERVICE_UUID);
            if (service != null) {
                doorCharacteristic = service.getCharacteristic(DOOR_CHARACTERISTIC_UUID);
            }

            boolean writeRequest = false;
            if (doorCharacteristic != null) {
                final int rxProperties = doorCharacteristic.getProperties();
                // Only PROPERTY_WRITE counts; a characteristic that supports only
                // write-without-response is rejected, matching the WRITE_TYPE_DEFAULT used by
                // openDoor.
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
            }

            supported = doorCharacteristic != null && writeRequest;
            return supported;
        }

        @Override
        protected void onServicesInvalidated() {
            // Clearing the reference makes openDoor return early until services are discovered
            // again.
            doorCharacteristic = null;
        }
    }
}
