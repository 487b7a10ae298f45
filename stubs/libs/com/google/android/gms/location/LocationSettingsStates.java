// Stand-in for play-services-location's LocationSettingsStates (com.google.android.gms.location),
// whose library only talks to Google Play services, which these machines lack: the location
// settings Play services' settings prompt puts in its result Intent, read back by fromIntent (the
// six flags of that extra: GPS, network and BLE usable, then present). Without Play services no
// prompt answers, so results carry none and fromIntent answers null, as it does on a phone.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationSettingsStates {

    private static final String EXTRA = "com.google.android.gms.location.LOCATION_SETTINGS_STATES";

    private final boolean[] flags = new boolean[6];

    private LocationSettingsStates(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            int end = SafeParcelReader.validateObjectHeader(parcel);
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                int field = SafeParcelReader.getFieldId(header);
                if (field >= 1 && field <= flags.length) {
                    flags[field - 1] = SafeParcelReader.readBoolean(parcel, header);
                } else {
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
        } finally {
            parcel.recycle();
        }
    }

    /** The states in the Intent's extra, null where it has none; a null Intent throws, as on a phone. */
    public static LocationSettingsStates fromIntent(Intent intent) {
        byte[] bytes = intent.getByteArrayExtra(EXTRA);
        return bytes == null ? null : new LocationSettingsStates(bytes);
    }
}
