/* Stand-in for the camera library's picture request: which results a picture should give. */
package com.commonsware.cwac.camera;

public class PictureTransaction {
    final CameraHost host;
    boolean needBitmap;
    boolean needByteArray = true;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }

    public PictureTransaction needBitmap(boolean needBitmap) {
        this.needBitmap = needBitmap;
        return this;
    }

    public PictureTransaction needByteArray(boolean needByteArray) {
        this.needByteArray = needByteArray;
        return this;
    }
}
