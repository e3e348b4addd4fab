/* Stand-in for the video client SDK's chat callback registration: the method the client calls by name. */
package com.vidyo.VidyoClientLib;

public class LmiAndroidJniChatCallbacks extends LmiAndroidJniCallbacks {
    public LmiAndroidJniChatCallbacks(String classPath, String messageMethod) {
        super(classPath);
        methods.put("message", messageMethod);
    }
}
