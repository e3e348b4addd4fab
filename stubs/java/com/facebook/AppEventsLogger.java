/* Stand-in for the social network's app-events logger: it only logs what it is given. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private final String appId;

    private AppEventsLogger(String appId) {
        this.appId = appId;
    }

    /**
     * Sends no activation event, unlike the SDK's activateApp, which reports one.
     */
    public static void activateApp(Context context, String appId) {
        Log.d(TAG, "activateApp " + appId);
    }

    public static void onContextStop() {
        Log.d(TAG, "onContextStop");
    }

    public static AppEventsLogger newLogger(Context context, String appId) {
        return new AppEventsLogger(appId);
    }

    public void logEvent(String eventName) {
        Log.d(TAG, appId + " event " + eventName);
    }
}
