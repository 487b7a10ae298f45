// Stand-in for play-services-location's LocationServices (com.google.android.gms.location), whose
// library only talks to Google Play services, which these machines lack. API lets the real
// GoogleApiClient (play-services-base) connect without Play services: its client needs no Play
// services, reports the service bound and then connected, posted on the client's looper, and keeps
// the FusedLocationApi listeners, relaying LocationManager's fixes to them on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LocationServices {

    static final Api.ClientKey<FusedClient> KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.AbstractClientBuilder<FusedClient, Api.ApiOptions.NoOptions>() {
                @Override
                public FusedClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                               ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
                    // The failure listener is dropped because this client's connection never
                    // fails, whereas the library's client reports a failure when Google Play
                    // services are missing or unusable.
                    return new FusedClient(context, looper, callbacks);
                }
            }, KEY);

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    /** The client GoogleApiClient connects for API; it holds the listeners' registrations. */
    static final class FusedClient implements Api.Client {

        private final Context context;
        private final Handler handler;
        private final ConnectionCallbacks callbacks;
        private final LocationManager manager;
        private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();
        private boolean connecting;
        private boolean connected;

        FusedClient(Context context, Looper looper, ConnectionCallbacks callbacks) {
            this.context = context;
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
            this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        void add(LocationRequest request, LocationListener listener) {
            remove(listener);
            android.location.LocationListener relay = listener::onLocationChanged;
            relays.put(listener, relay);
            for (String provider : manager.getAllProviders()) {
                // The passive provider repeats the other providers' fixes.
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    // Only the request's fastest interval is used, as the least time between
                    // updates, and every non-passive provider is asked. Its interval and priority
                    // are ignored, unlike the Play services provider, which chooses its sources
                    // and rate from them.
                    manager.requestLocationUpdates(provider, request.fastestInterval, 0, relay, Looper.getMainLooper());
                }
            }
            Location now = FusedLocationProviderClient.newestFix(manager);
            if (now != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (relays.get(listener) == relay) {
                        listener.onLocationChanged(now);
                    }
                });
            }
        }

        void remove(LocationListener listener) {
            android.location.LocationListener relay = relays.remove(listener);
            if (relay != null) {
                manager.removeUpdates(relay);
            }
        }

        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            connecting = true;
            handler.post(() -> progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS));
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
            handler.post(() -> {
                if (connecting) {
                    connecting = false;
                    connected = true;
                    callbacks.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            for (LocationListener listener : relays.keySet().toArray(new LocationListener[0])) {
                remove(listener);
            }
            connecting = false;
            connected = false;
        }

        @Override
        public void disconnect(String reason) {
            disconnect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // Answers false so that GoogleApiClient connects without Play services, unlike the
            // library's location client, which needs them.
            return false;
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public android.content.Intent getSignInIntent() {
            throw new UnsupportedOperationException("Not a sign in API");
        }

        @Override
        public android.os.IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public String getEndpointPackageName() {
            return context.getPackageName();
        }

        @Override
        public String getLastDisconnectMessage() {
            return null;
        }

        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOut) {
            signOut.onSignOutComplete();
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.append(prefix).append("connected=").print(connected);
            writer.append(" listeners=").println(relays.size());
        }
    }
}
