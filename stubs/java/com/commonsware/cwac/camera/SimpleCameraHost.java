/*
 * Stand-in for the camera library's default host: front or back camera, one picture at a time,
 * saved as a JPEG file in the pictures folder.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SimpleCameraHost implements CameraHost {
    private final Context context;

    public SimpleCameraHost(Context context) {
        this.context = context;
    }

    @Override
    public boolean useFrontFacingCamera() {
        return false;
    }

    @Override
    public boolean useSingleShotMode() {
        return false;
    }

    @Override
    public boolean useFullBleedPreview() {
        return true;
    }

    protected File getPhotoDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    protected String getPhotoFilename() {
        // This stub names the file from the millisecond clock, whereas the library's default host
        // formats the current date and time.
        return "Photo_" + System.currentTimeMillis() + ".jpg";
    }

    public File getPhotoPath() {
        File directory = getPhotoDirectory();
        directory.mkdirs();
        return new File(directory, getPhotoFilename());
    }

    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        try (FileOutputStream out = new FileOutputStream(getPhotoPath())) {
            out.write(image);
        } catch (IOException e) {
            Log.e("SimpleCameraHost", "could not save the picture", e);
        }
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e("SimpleCameraHost", "camera failed: " + reason + " in " + context);
    }
}
