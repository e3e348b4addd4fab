package com.taldavo.android.member.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.LogUtil;

/**
 * Base of the app's screens: tracks each screen's launch, and sends the member back to the login
 * when a screen that needs an authenticated member returns after a long time in the background.
 */
public class BaseApplicationFragmentActivity extends AppCompatActivity {

    protected static String LOG_TAG = BaseApplicationFragmentActivity.class.getName();

    /**
     * How long the app may stay in the background before the member must log in again.
     */
    private static final long TIMEOUT_MILLIS = 10 * 60 * 1000;

    /**
     * The screen that was paused last, and when. The same screen resuming means that the app came
     * back from the background.
     */
    protected static Activity lastActivity;
    private static long lastPausedAt;

    /**
     * Whether this screen needs an authenticated member, and so a new login after the timeout.
     */
    protected boolean isReauthenticationRequired;

    protected boolean isTimeoutReached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventTrackerCollection eventTrackers = MemberAppData.getInstance().getEventTrackerCollection();
        if (eventTrackers != null) {
            eventTrackers.trackAppLaunchFromBase(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isTimeoutReached = isReauthenticationRequired && lastActivity == this
                && SystemClock.elapsedRealtime() - lastPausedAt >= TIMEOUT_MILLIS;
        if (isTimeoutReached) {
            handleTimeout();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        lastActivity = this;
        lastPausedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Called when the member comes back after the timeout; screens that hold a visit end it first.
     */
    protected void handleTimeout() {
        requestLogin();
    }

    protected void requestLogin() {
        requestLogin(true);
    }

    /**
     * Sends the member to the login and closes this screen.
     *
     * @param clearAccount whether the account of the current session is cleared first
     */
    protected void requestLogin(boolean clearAccount) {
        LogUtil.d(LOG_TAG, "requestLogin from " + getClass().getSimpleName());
        if (clearAccount) {
            MemberAppData.getInstance().clearAccount();
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
