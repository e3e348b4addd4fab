/* Stand-in for the maps-for-business library (no map tiles are drawn): nothing to set up. */
package com.google.android.m4b.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
