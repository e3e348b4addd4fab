/* Stand-in for the maps-for-business library (no map tiles are drawn): where the camera looks. */
package com.google.android.m4b.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
