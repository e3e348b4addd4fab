/*
 * Stand-in for the video client SDK's application base class. It does no video and no media. It
 * keeps the state a client library holds, and reports the login and conference events to the
 * registered callback methods by name, on the activity the client was constructed with, as the
 * native client would: signed in after a login; conference started once the portal has joined the
 * account to a room, which it learns by asking the portal at {host}/v1_1/client/status (its
 * signaling link); conference ended when the room ends or the client leaves; signed out after a
 * logout.
 */
package com.vidyo.VidyoClientLib;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class LmiAndroidAppJni extends Application {
    private static final String TAG = "LmiAndroidAppJni";
    private static final int SIGNED_OUT = 2;
    private static final int SIGNED_IN = 3;
    private static final int CONFERENCE_STARTED = 101;
    private static final int CONFERENCE_ENDED = 104;
    private static final long SIGNALING_INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String loggingFilter;
    private long handle;
    private Activity activity;
    private LmiAndroidJniLoginCallbacks loginCallbacks;
    private LmiAndroidJniConferenceCallbacks conferenceCallbacks;
    private String statusUrl;
    private String authorization;
    private boolean inConference;
    private boolean mediaStarted;
    private boolean cameraMuted;

    private final Runnable signaling = new Runnable() {
        @Override
        public void run() {
            boolean joined = askPortalWhetherJoined();
            if (joined != inConference) {
                inConference = joined;
                report(conferenceCallbacks, "status", joined ? CONFERENCE_STARTED : CONFERENCE_ENDED, 0, "");
            }
            if (statusUrl != null) {
                handler.postDelayed(this, SIGNALING_INTERVAL_MS);
            }
        }
    };

    public void LmiAndroidJniSetLogging(String filter) {
        loggingFilter = filter;
    }

    /** Returns a non-zero handle once the client is constructed with a configuration folder. */
    public long LmiAndroidJniConstruct(String caFile, String machineModel, String configDir, String logDir,
                                       String internalConfigDir, Activity activity) {
        this.activity = activity;
        handle = configDir == null ? 0 : System.identityHashCode(this) | 1L;
        return handle;
    }

    public void LmiAndroidJniDispose() {
        LmiAndroidJniLogout();
        handle = 0;
        activity = null;
    }

    public void LmiAndroidJniInitialize() {
        inConference = false;
    }

    public void LmiAndroidJniLoginSetCallbacks(LmiAndroidJniLoginCallbacks callbacks) {
        loginCallbacks = callbacks;
    }

    public void LmiAndroidJniConferenceSetCallbacks(LmiAndroidJniConferenceCallbacks callbacks) {
        conferenceCallbacks = callbacks;
    }

    public void LmiAndroidJniChatSetCallbacks(LmiAndroidJniChatCallbacks callbacks) {
    }

    public void LmiAndroidJniMessageSetCallbacks(LmiAndroidJniMessageCallbacks callbacks) {
    }

    public void LmiAndroidJniLogin(String host, String user, String password) {
        statusUrl = host + "/v1_1/client/status";
        authorization = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
        report(loginCallbacks, "status", SIGNED_IN, 0, "");
        handler.removeCallbacks(signaling);
        handler.postDelayed(signaling, SIGNALING_INTERVAL_MS);
    }

    public void LmiAndroidJniLeave() {
        if (inConference) {
            inConference = false;
            report(conferenceCallbacks, "status", CONFERENCE_ENDED, 0, "");
        }
    }

    public void LmiAndroidJniLogout() {
        handler.removeCallbacks(signaling);
        if (statusUrl != null) {
            statusUrl = null;
            LmiAndroidJniLeave();
            report(loginCallbacks, "status", SIGNED_OUT, 0, "");
        }
    }

    public void LmiAndroidJniStartMedia() {
        mediaStarted = true;
    }

    public void LmiAndroidJniSetPreviewModeON(boolean on) {
    }

    public void LmiAndroidJniSetCameraDevice(int device) {
    }

    public void LmiAndroidJniMuteCamera(boolean mute) {
        cameraMuted = mute;
    }

    public void LmiAndroidJniRender() {
    }

    public void LmiAndroidJniResize(int width, int height) {
    }

    public void LmiAndroidJniRenderRelease() {
    }

    public void LmiAndroidJniTouchEvent(int pointerId, int pointerState, int x, int y) {
    }

    /** Asks the portal whether this account is in a room now; false when the portal can't be reached. */
    private boolean askPortalWhetherJoined() {
        if (statusUrl == null) {
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusUrl).openConnection();
            connection.setRequestProperty("Authorization", authorization);
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                return scanner.useDelimiter("\\A").next().contains("\"inConference\":true");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "portal not reached", e);
            return inConference;
        }
    }

    /** Calls the registered method, by name, on the activity, with (int, int, String) as the status callbacks take. */
    private void report(LmiAndroidJniCallbacks callbacks, String which, final int status, final int error, final String message) {
        if (callbacks == null || activity == null) {
            return;
        }
        final Activity target = activity;
        final String name = callbacks.methods.get(which);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method method = target.getClass().getMethod(name, int.class, int.class, String.class);
                    method.invoke(target, status, error, message);
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "callback " + name + " failed", e);
                }
            }
        });
    }
}
