/*
 * Reacts to the result of a location permission request for one fragment, either starting that
 * fragment's nearby-places lookup or showing a no-location dialog.
 */
package com.quadazo.ccranch.fragment;

import android.content.Context;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.quadazo.ccranch.checkin.FamilyMembersAdapter;
import com.quadazo.ccranch.checkin.NoLocationDialogFragment;

import java.util.ArrayList;

class LocationPermissionHandler extends PermissionHandler {
    final MyRanchLifeFragment fragment;

    LocationPermissionHandler(MyRanchLifeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGranted() {
        // The selection list is static and shared, so it is emptied here before each new
        // nearby-places request.
        FamilyMembersAdapter.lsSelectedFmailyMembersId.clear();
        fragment.callGetNearbyPlaces();
    }

    @Override
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        NoLocationDialogFragment noLocationDialogFragment = NoLocationDialogFragment.newInstance();
        noLocationDialogFragment.show(fragment.getParentFragmentManager(), "NoLocationDialogFrag");
    }
}
