/* Stand-in for the camera library's zoom request: the level to zoom to, applied by go(). */
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public class ZoomTransaction {
    private final Camera camera;
    private final int level;

    ZoomTransaction(Camera camera, int level) {
        this.camera = camera;
        this.level = level;
    }

    public void go() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(level);
        camera.setParameters(parameters);
    }
}
