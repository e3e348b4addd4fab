/* Stand-in for the ad-attribution service's tracker: it only logs the sessions and events it is given. */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";
    private static MobileAppTracker instance;
    private final String advertiserId;
    private String userId;

    private MobileAppTracker(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    /**
     * The context and conversion key are ignored here, while the library uses them for its
     * measurements.
     */
    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker(advertiserId);
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void measureSession() {
        Log.d(TAG, advertiserId + " session user=" + userId);
    }

    public void measureEvent(String eventName) {
        Log.d(TAG, advertiserId + " event " + eventName + " user=" + userId);
    }
}
