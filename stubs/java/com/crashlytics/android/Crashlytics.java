/* Stand-in for the crash reporter kit: it keeps the custom keys set on it, and sends nothing. */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
    private static Crashlytics instance;
    public final CrashlyticsCore core = new CrashlyticsCore();

    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        return instance;
    }
}
