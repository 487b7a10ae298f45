// Stand-in for play-services-maps' Marker (com.google.android.gms.maps.model), whose library only
// draws through Google Play services, which these machines lack: a marker on a GoogleMap, kept
// with the options it was added with. remove takes it off its map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;
    private final Runnable remover;

    /** Made by GoogleMap.addMarker; remover takes the marker off that map. */
    public Marker(MarkerOptions options, Runnable remover) {
        this.options = options;
        this.remover = remover;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    /** The options the map draws the marker from: its icon and anchor. */
    public MarkerOptions getOptions() {
        return options;
    }

    public void remove() {
        remover.run();
    }
}
