/* Stand-in for the maps-for-business library (no map tiles are drawn): a plain view that hands out its map once created, and reports the map loaded once it is laid out. */
package com.google.android.m4b.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map = null;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && map != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (map != null) {
                        map.loaded();
                    }
                }
            });
        }
    }
}
