/*
 * The device's Google Play services under Robolectric, the host's part (registered in robolectric.properties):
 * the device has them, as a phone from the store does. Robolectric's device has no Play services package,
 * and no signed one can be installed on it, so the library's own check would find them missing.
 */
package com.taldavo.android.member.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class DevicePlayServices {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
