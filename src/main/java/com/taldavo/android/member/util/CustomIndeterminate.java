/*
 * Keeps one process-wide progress spinner tied to a single activity, together with the set of
 * fragments that registered to use it. Fragments call initInstance to register, then showDialog to
 * put the spinner up. Afterwards they call unregisterResponder and hasNoResponders on
 * getInstance() to decide when destroyInstance should take it down. The static methods share the
 * instance under the class lock.
 */
package com.taldavo.android.member.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.taldavo.android.member.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The one progress spinner shared by the responders of a screen. It stays up while at least one
 * registered responder is waiting for its result.
 */
public class CustomIndeterminate {

    private static final String LOG_TAG = CustomIndeterminate.class.getName();

    /**
     * The single shared instance, or null before initInstance or after destroyInstance.
     */
    private static CustomIndeterminate instance;

    private final Activity activity;
    private final Set<Fragment> responders = new HashSet<Fragment>();
    private ProgressDialog dialog;

    private CustomIndeterminate(Activity activity) {
        this.activity = activity;
    }

    /**
     * Registers the responder, creating the spinner for this activity when there is none.
     */
    public static synchronized void initInstance(Activity activity, Fragment responder) {
        // Switching to another activity discards the old instance and dismisses its spinner, so a
        // dialog made for an earlier activity is not reused.
        if (instance == null || instance.activity != activity) {
            destroyInstance("new activity");
            instance = new CustomIndeterminate(activity);
        }
        // A set, so registering the same fragment twice keeps one entry.
        instance.responders.add(responder);
    }

    public static synchronized CustomIndeterminate getInstance() {
        return instance;
    }

    public static synchronized void showDialog() {
        // Nothing is shown without initInstance, or once the activity is finishing.
        if (instance == null || instance.activity.isFinishing()) {
            return;
        }
        // Created the first time it is needed and reused on later calls for the same instance.
        if (instance.dialog == null) {
            instance.dialog = new ProgressDialog(instance.activity);
            instance.dialog.setMessage(instance.activity.getString(R.string.home_loading));
            instance.dialog.setIndeterminate(true);
            instance.dialog.setCancelable(false);
        }
        // Calls made while the spinner is already up do nothing.
        if (!instance.dialog.isShowing()) {
            instance.dialog.show();
        }
    }

    public void unregisterResponder(Fragment responder) {
        responders.remove(responder);
    }

    /**
     * Nothing here dismisses the spinner when the set empties; the caller must call
     * destroyInstance.
     */
    public boolean hasNoResponders() {
        return responders.isEmpty();
    }

    public static synchronized void destroyInstance(String reason) {
        if (instance != null) {
            LogUtil.d(LOG_TAG, "destroyInstance: " + reason);
            if (instance.dialog != null && instance.dialog.isShowing()) {
                instance.dialog.dismiss();
            }
            // The dialog is dropped with the instance, so the next initInstance starts a fresh
            // one.
            instance = null;
        }
    }
}
