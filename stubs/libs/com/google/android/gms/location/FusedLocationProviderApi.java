// Stand-in for play-services-location's FusedLocationProviderApi (com.google.android.gms.location,
// LocationServices.FusedLocationApi), whose library only talks to Google Play services, which these
// machines lack. Updates go through the GoogleApiClient connected with LocationServices.API: the
// listener gets the device's fix at once (if any), then every fix LocationManager's providers get,
// until removeLocationUpdates or the client disconnects.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        connected(client).add(request, listener);
        // Already complete here; the PendingResult of Play services completes later, once Play
        // services answers.
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        connected(client).remove(listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    private static LocationServices.FusedClient connected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client.getClient(LocationServices.KEY);
    }
}
