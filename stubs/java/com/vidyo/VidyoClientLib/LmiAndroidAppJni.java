/*
 * Stand-in for the video client SDK's application base class. It does no video: it keeps the
 * state a client library would hold (logging filter, constructed or not) so that MyApplication
 * and the screens that use it can run on a machine without the SDK.
 */
package com.vidyo.VidyoClientLib;

import android.app.Activity;
import android.app.Application;

public class LmiAndroidAppJni extends Application {
    private String loggingFilter;
    private long handle;

    public void LmiAndroidJniSetLogging(String filter) {
        loggingFilter = filter;
    }

    /** Returns a non-zero handle once the client is constructed with a configuration folder. */
    public long LmiAndroidJniConstruct(String caFile, String machineModel, String configDir, String logDir,
                                       String internalConfigDir, Activity activity) {
        handle = configDir == null ? 0 : System.identityHashCode(this) | 1L;
        return handle;
    }

    public void LmiAndroidJniDispose() {
        handle = 0;
    }
}
