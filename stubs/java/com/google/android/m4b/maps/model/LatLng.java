/* Stand-in for the maps-for-business library (no map tiles are drawn): a position. */
package com.google.android.m4b.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
