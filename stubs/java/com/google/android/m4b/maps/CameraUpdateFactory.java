/* Stand-in for the maps-for-business library (no map tiles are drawn): makes camera moves. */
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(new CameraPosition(target, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return CameraUpdate.around(bounds);
    }
}
