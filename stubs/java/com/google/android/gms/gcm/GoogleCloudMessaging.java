/*
 * Stand-in for the push-messaging registration service: no push server is reached. A device
 * registers once per sender and keeps the same id.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String seed = context.getPackageName() + ":" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString();
    }
}
