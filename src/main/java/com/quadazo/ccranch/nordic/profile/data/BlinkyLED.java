package com.quadazo.ccranch.nordic.profile.data;

import no.nordicsemi.android.ble.data.Data;

/**
 * Commands written to the door characteristic besides the FOB ID itself.
 */
public final class BlinkyLED {
    private static final byte STATE_OFF = 0x00;

    private BlinkyLED() {
    }

    /**
     * The single-byte command that leaves the door closed.
     */
    public static Data turnOff() {
        // Data.opCode wraps the single byte, giving the one-byte 0x00 that DoorDataCallback treats
        // as the close command.
        return Data.opCode(STATE_OFF);
    }
}
