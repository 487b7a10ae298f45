// Stand-in for play-services-maps' MapStyleOptions (com.google.android.gms.maps.model), whose
// library only draws through Google Play services, which these machines lack: a map style as JSON.
package com.google.android.gms.maps.model;

public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
