// Stand-in for the nabinbhandari Android Permissions library (not served by Maven Central): the
// callback that Permissions.check reports to, once all permissions are granted or some denied.
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {

    /** Called when every requested permission is granted. */
    public abstract void onGranted();

    /** Called when the user denies at least one permission (or declines the rationale). */
    public abstract void onDenied(Context context, ArrayList<String> deniedPermissions);
}
