/* Stand-in for the video client SDK's message callback registration: the method the client calls by name. */
package com.vidyo.VidyoClientLib;

public class LmiAndroidJniMessageCallbacks extends LmiAndroidJniCallbacks {
    public LmiAndroidJniMessageCallbacks(String classPath, String messageMethod) {
        super(classPath);
        methods.put("message", messageMethod);
    }
}
