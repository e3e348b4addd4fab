/* Stand-in for the video client SDK's login callback registration: the method the client calls by name. */
package com.vidyo.VidyoClientLib;

public class LmiAndroidJniLoginCallbacks extends LmiAndroidJniCallbacks {
    public LmiAndroidJniLoginCallbacks(String classPath, String statusMethod) {
        super(classPath);
        methods.put("status", statusMethod);
    }
}
