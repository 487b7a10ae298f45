// Stand-in for the nabinbhandari Android Permissions library (not served by Maven Central): the
// library's headless activity that Permissions.check opens. It shows the rationale dialog when
// due, requests the permissions, offers the app's settings page for permissions set not to ask
// again, and reports onGranted or onDenied to the waiting PermissionHandler before finishing.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;

public class PermissionsActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";
    static final String EXTRA_RATIONALE_TITLE = "rationale_title";
    static final String EXTRA_SETTINGS_TITLE = "settings_title";

    private static final int RC_PERMISSION = 6937;
    private static final int RC_SETTINGS = 6739;

    private ArrayList<String> permissions;
    private final ArrayList<String> noRationale = new ArrayList<>();
    private String settingsTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        permissions = intent.getStringArrayListExtra(EXTRA_PERMISSIONS);
        settingsTitle = intent.getStringExtra(EXTRA_SETTINGS_TITLE);
        String rationale = intent.getStringExtra(EXTRA_RATIONALE);

        boolean rationaleDue = false;
        for (String permission : permissions) {
            if (shouldShowRequestPermissionRationale(permission)) {
                rationaleDue = true;
            } else {
                noRationale.add(permission);
            }
        }
        if (rationale != null && rationaleDue) {
            new AlertDialog.Builder(this)
                    .setTitle(intent.getStringExtra(EXTRA_RATIONALE_TITLE))
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> requestAll())
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> deny(permissions))
                    .setOnCancelListener(dialog -> deny(permissions))
                    .show();
        } else {
            requestAll();
        }
    }

    private void requestAll() {
        requestPermissions(permissions.toArray(new String[0]), RC_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        ArrayList<String> denied = new ArrayList<>();
        ArrayList<String> blocked = new ArrayList<>();
        for (int i = 0; i < requested.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(requested[i]);
                // No rationale before asking and none after a denial: set not to ask again.
                if (noRationale.contains(requested[i]) && !shouldShowRequestPermissionRationale(requested[i])) {
                    blocked.add(requested[i]);
                }
            }
        }
        if (requested.length == 0) {
            denied.addAll(permissions);
        }
        if (denied.isEmpty()) {
            grant();
        } else if (!blocked.isEmpty()) {
            // Blocked permissions go straight to the settings dialog here, while the library first
            // reports them to the handler's onBlocked and onJustBlocked callbacks, which this
            // stub's PermissionHandler does not have.
            showSettingsDialog(denied);
        } else {
            deny(denied);
        }
    }

    private void showSettingsDialog(final ArrayList<String> denied) {
        new AlertDialog.Builder(this)
                .setTitle(settingsTitle)
                .setMessage("Required permission(s) have been set not to ask again! Please provide them from settings.")
                .setPositiveButton("Settings", (dialog, which) -> startActivityForResult(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)), RC_SETTINGS))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> deny(denied))
                .setOnCancelListener(dialog -> deny(denied))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SETTINGS) {
            // Back from the settings page: whatever the user switched on there counts.
            ArrayList<String> stillDenied = new ArrayList<>();
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    stillDenied.add(permission);
                }
            }
            if (stillDenied.isEmpty()) {
                grant();
            } else {
                deny(stillDenied);
            }
        }
    }

    private void grant() {
        PermissionHandler handler = Permissions.permissionHandler;
        Permissions.permissionHandler = null;
        finish();
        if (handler != null) {
            handler.onGranted();
        }
    }

    private void deny(ArrayList<String> denied) {
        PermissionHandler handler = Permissions.permissionHandler;
        Permissions.permissionHandler = null;
        finish();
        if (handler != null) {
            handler.onDenied(getApplicationContext(), denied);
        }
    }
}
