// Stand-in for the maps library: a marker on the map (equal only to itself, so it works as a map key).
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    // Nothing is drawn: neither the icon nor the info window shows.
    public void setIcon(BitmapDescriptor icon) {
    }

    public void hideInfoWindow() {
    }
}
