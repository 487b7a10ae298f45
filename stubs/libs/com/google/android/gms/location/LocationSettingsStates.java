// Stand-in for play-services-location's LocationSettingsStates (com.google.android.gms.location),
// whose library only talks to Google Play services, which these machines lack: the location
// settings that Play services' settings prompt puts in its result Intent. Without Play services no
// prompt answers, so no result carries them and fromIntent answers null, as it does on a phone for
// a result without them.
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationSettingsStates {

    private static final String EXTRA = "com.google.android.gms.location.LOCATION_SETTINGS_STATES";

    private LocationSettingsStates() {
    }

    /** The states in the Intent's extra, null where it has none; a null Intent throws, as on a phone. */
    public static LocationSettingsStates fromIntent(Intent intent) {
        // Reads nothing from the extra, unlike the library's, which parses the states it holds.
        return intent.hasExtra(EXTRA) ? new LocationSettingsStates() : null;
    }
}
