// Stand-in for the nabinbhandari Android Permissions library (not served by Maven Central):
// Permissions.check looks the runtime permissions up with ContextCompat.checkSelfPermission and
// reports onGranted at once when all are held; otherwise it opens PermissionsActivity, which asks
// the user (after a rationale dialog when the system says one is due) and reports the outcome.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    /** Handler of the request now running; PermissionsActivity reports to it. */
    static PermissionHandler permissionHandler;

    /**
     * Checks the given permissions and requests the missing ones.
     *
     * @param context   the context to start the request from (an activity in the app).
     * @param permissions the permissions to check.
     * @param rationale message shown before asking again, or null.
     * @param options   dialog titles, or null for the defaults.
     * @param handler   receives onGranted or onDenied.
     */
    public static void check(final Context context, String[] permissions, String rationale,
                             Options options, final PermissionHandler handler) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            handler.onGranted();
            return;
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onGranted();
            return;
        }
        if (options == null) {
            options = new Options();
        }
        permissionHandler = handler;
        Intent intent = new Intent(context, PermissionsActivity.class)
                .putStringArrayListExtra(PermissionsActivity.EXTRA_PERMISSIONS, missing)
                .putExtra(PermissionsActivity.EXTRA_RATIONALE, rationale)
                .putExtra(PermissionsActivity.EXTRA_RATIONALE_TITLE, options.rationaleDialogTitle)
                .putExtra(PermissionsActivity.EXTRA_SETTINGS_TITLE, options.settingsDialogTitle);
        context.startActivity(intent);
    }

    /** Titles of the dialogs shown while asking. */
    public static class Options {
        String rationaleDialogTitle = "Permissions Required";
        String settingsDialogTitle = "Permissions Required";

        public Options setRationaleDialogTitle(String rationaleDialogTitle) {
            this.rationaleDialogTitle = rationaleDialogTitle;
            return this;
        }

        public Options setSettingsDialogTitle(String settingsDialogTitle) {
            this.settingsDialogTitle = settingsDialogTitle;
            return this;
        }
    }
}
