/*
 * Stand-in for the camera library's host interface (a small replacement over
 * android.hardware.Camera, with the members this app calls): what a CameraView asks of its host.
 */
package com.commonsware.cwac.camera;

public interface CameraHost {

    enum FailureReason { NO_CAMERAS_REPORTED, UNKNOWN }

    boolean useFrontFacingCamera();

    boolean useSingleShotMode();

    boolean useFullBleedPreview();

    void saveImage(PictureTransaction xact, byte[] image);

    void onCameraFail(FailureReason reason);
}
