/*
 * The device's camera under Robolectric, the host's part (registered in robolectric.properties): one back
 * camera, whose pictures are the JPEG bytes of the scene that the host puts before it. Robolectric's own
 * camera has no device and takes empty pictures.
 */
package com.taldavo.android.member.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    private static byte[] scene = new byte[0];

    @RealObject
    private Camera camera;

    /** The device has its back camera, pointed at a scene. */
    public static void pointAt(byte[] jpeg) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        scene = jpeg.clone();
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(scene.clone(), camera);
        }
    }
}
