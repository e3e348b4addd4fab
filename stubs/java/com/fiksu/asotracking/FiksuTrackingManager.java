/* Stand-in for the app-store attribution tracker: it only logs what it is given. */
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class FiksuTrackingManager {
    private static final String TAG = "FiksuTrackingManager";

    public enum PurchaseEvent { EVENT1, EVENT2, EVENT3, EVENT4, EVENT5 }

    public static void initialize(Application application) {
        Log.d(TAG, "initialize");
    }

    public static void setDebugModeEnabled(boolean enabled) {
        Log.d(TAG, "debug mode " + enabled);
    }

    public static void uploadRegistrationEvent(Context context, String username) {
        Log.d(TAG, "registration " + username);
    }

    public static void uploadPurchase(Context context, PurchaseEvent event, double price, String currency) {
        Log.d(TAG, "purchase " + event + " " + price + " " + currency);
    }

    public static void setClientId(Context context, String clientId) {
        Log.d(TAG, "client id " + clientId);
    }
}
