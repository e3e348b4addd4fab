/*
 * Stand-in for the camera library's preview view (a small replacement over android.hardware.Camera,
 * with the members this app calls): it opens the camera its host asks for while resumed, and hands
 * each picture's JPEG bytes to the host. It records no video.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

public class CameraView extends FrameLayout {
    private CameraHost host;
    private Camera camera;
    private boolean previewing;

    public CameraView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setHost(CameraHost host) {
        this.host = host;
    }

    public void onResume() {
        int wanted = host.useFrontFacingCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (cameraId < 0 || info.facing == wanted) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            host.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
            return;
        }
        camera = Camera.open(cameraId);
        restartPreview();
    }

    public void onPause() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public void restartPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void takePicture(boolean needBitmap, boolean needByteArray) {
        takePicture(new PictureTransaction(host).needBitmap(needBitmap).needByteArray(needByteArray));
    }

    public void takePicture(final PictureTransaction xact) {
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera taken) {
                previewing = false;
                xact.host.saveImage(xact, data);
                if (!xact.host.useSingleShotMode()) {
                    restartPreview();
                }
            }
        });
    }

    public boolean isRecording() {
        return false;
    }

    public void record() throws Exception {
        throw new UnsupportedOperationException("this camera records no video");
    }

    public void stopRecording() throws IOException {
    }

    /**
     * This stub always gives 0, whereas the library's CameraView computes the orientation from the
     * camera and the display rotation.
     */
    public int getDisplayOrientation() {
        return 0;
    }

    /**
     * This stub ignores the flag, whereas the library's CameraView locks the screen to landscape
     * when it is enabled.
     */
    public void lockToLandscape(boolean enable) {
    }

    public void autoFocus() {
        camera.autoFocus(null);
    }

    public void cancelAutoFocus() {
        camera.cancelAutoFocus();
    }

    public boolean isAutoFocusAvailable() {
        return camera != null;
    }

    public String getFlashMode() {
        return camera.getParameters().getFlashMode();
    }

    public void setFlashMode(String mode) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    public ZoomTransaction zoomTo(int level) {
        return new ZoomTransaction(camera, level);
    }

    public void startFaceDetection() {
        camera.startFaceDetection();
    }

    public void stopFaceDetection() {
        camera.stopFaceDetection();
    }

    public boolean doesZoomReallyWork() {
        return camera != null && camera.getParameters().isZoomSupported();
    }
}
