/* Stand-in for the maps-for-business library (no map tiles are drawn): told when the map can be used. */
package com.google.android.m4b.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
