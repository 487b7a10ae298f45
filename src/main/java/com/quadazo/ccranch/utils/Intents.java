package com.quadazo.ccranch.utils;

import android.content.Intent;

/**
 * Intents the app passes around inside itself.
 */
public class Intents {

    /**
     * Action of the local broadcast that hands on the result of a permission request made for
     * sharing or downloading a document.
     */
    public static final String ACTION_SHARE_REQUEST_PERMISSIONS_RESULT = "com.quadazo.ccranch.SHARE_REQUEST_PERMISSIONS_RESULT";
    /**
     * The broadcast carries onRequestPermissionsResult's arguments under these keys: an int, a
     * String[] and an int[], read with getIntExtra, getStringArrayExtra and getIntArrayExtra.
     */
    public static final String EXTRA_REQUEST_CODE = "request_code";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_GRANT_RESULTS = "grant_results";

    public static Intent buildShareRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intent intent = new Intent(ACTION_SHARE_REQUEST_PERMISSIONS_RESULT);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_GRANT_RESULTS, grantResults);
        return intent;
    }
}
