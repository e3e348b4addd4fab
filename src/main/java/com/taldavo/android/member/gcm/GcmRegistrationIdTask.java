package com.taldavo.android.member.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.LogUtil;

import java.io.IOException;

/**
 * Registers the device for push messages with the project's sender id and keeps the registration id in
 * {@link MemberAppData}. It blocks, so it runs on its own thread.
 */
public class GcmRegistrationIdTask implements Runnable {

    private static final String LOG_TAG = GcmRegistrationIdTask.class.getName();

    private final Context context;
    private final String projectNumber;

    public GcmRegistrationIdTask(Context context, String projectNumber) {
        this.context = context;
        this.projectNumber = projectNumber;
    }

    @Override
    public void run() {
        try {
            String registrationId = GoogleCloudMessaging.getInstance(context).register(projectNumber);
            MemberAppData.getInstance().setGcmRegistrationId(registrationId);
            LogUtil.d(LOG_TAG, "registered for push messages");
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, "push registration failed", e);
        }
    }
}
