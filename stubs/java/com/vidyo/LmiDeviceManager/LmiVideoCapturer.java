/* Stand-in for the video SDK's camera capturer: there is no camera to release. */
package com.vidyo.LmiDeviceManager;

public class LmiVideoCapturer {
    public static void onActivityPause() {
    }
}
