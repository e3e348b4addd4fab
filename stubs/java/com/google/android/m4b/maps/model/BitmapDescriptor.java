/* Stand-in for the maps-for-business library (no map tiles are drawn): a marker's icon. */
package com.google.android.m4b.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
