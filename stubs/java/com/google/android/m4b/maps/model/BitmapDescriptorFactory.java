/* Stand-in for the maps-for-business library (no map tiles are drawn): makes marker icons. */
package com.google.android.m4b.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
