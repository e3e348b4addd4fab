/* Stand-in for the maps-for-business library (no map tiles are drawn): a camera move: to a position and zoom, or around a box. */
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    static CameraUpdate around(LatLngBounds bounds) {
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        // each zoom level halves the span shown, from the whole world at level 0
        float zoom = span <= 0 ? 21 : (float) Math.min(21, Math.log(360 / span) / Math.log(2));
        return new CameraUpdate(new CameraPosition(center, zoom));
    }
}
