/* Stand-in for the maps-for-business library (no map tiles are drawn): a marker on the map, with its icon and whether its info window shows. */
package com.google.android.m4b.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
