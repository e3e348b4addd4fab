/* Stand-in for the video client SDK's conference callback registration: the methods the client calls by name. */
package com.vidyo.VidyoClientLib;

public class LmiAndroidJniConferenceCallbacks extends LmiAndroidJniCallbacks {
    public LmiAndroidJniConferenceCallbacks(String classPath, String statusMethod, String eventMethod, String shareEventMethod,
                                            String feccMethod, String cameraSwitchMethod, String participantsChangedMethod) {
        super(classPath);
        methods.put("status", statusMethod);
        methods.put("event", eventMethod);
        methods.put("shareEvent", shareEventMethod);
        methods.put("fecc", feccMethod);
        methods.put("cameraSwitch", cameraSwitchMethod);
        methods.put("participantsChanged", participantsChangedMethod);
    }

    public void LmiAndroidJniConferenceLectureModeCallbacks(String classPath, String stageMethod, String handClearedMethod,
                                                            String presenterChangedMethod) {
        methods.put("lectureStage", stageMethod);
        methods.put("lectureHandCleared", handClearedMethod);
        methods.put("lecturePresenterChanged", presenterChangedMethod);
    }
}
