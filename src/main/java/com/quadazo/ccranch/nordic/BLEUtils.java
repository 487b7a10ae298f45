package com.quadazo.ccranch.nordic;

import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

/**
 * Static helpers and flags of the door (BLE) feature.
 */
public class BLEUtils {

    private static final String TAG = "BLEUtils";

    /**
     * Whether shaking the phone may open a door again; set once a door was opened or the user
     * was loaded.
     */
    public static boolean blCanShake = false;

    /**
     * Whether a door opening was already reported to the server in this process.
     */
    public static boolean deviceTrakcedOnce = false;

    public static void showLog(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Shows a short message at the bottom of the screen the view is in.
     */
    public static void showSnackBar(View view, String message) {
        if (view == null) {
            return;
        }
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Whether an advertised device name is one of the community's door devices ("ALO" or "BLEU"
     * door controllers); unnamed devices are not.
     */
    public static boolean isBleuDevice(String name) {
        if (name == null) {
            return false;
        }
        // Locale.US keeps the match independent of the device language. " alo-12" becomes "ALO-12"
        // and matches; "myBleu" matches by containing BLEU.
        String upper = name.trim().toUpperCase(Locale.US);
        return upper.startsWith("ALO") || upper.contains("BLEU");
    }

    /**
     * "0A1BFF" to {0x0A, 0x1B, (byte) 0xFF}; the string must have an even number of hex digits.
     */
    public static byte[] hexStringToByteArray(String hex) {
        int length = hex.length();
        // An odd length throws StringIndexOutOfBoundsException at the last digit.
        byte[] data = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            // "FF" gives (15 << 4) + 15 = 255, which the cast turns into byte -1.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
}
