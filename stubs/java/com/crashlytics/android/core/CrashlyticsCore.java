/* Stand-in for the crash reporter's core: the custom keys that a report would carry. */
package com.crashlytics.android.core;

import java.util.HashMap;
import java.util.Map;

public class CrashlyticsCore {
    private final Map<String, String> keys = new HashMap<>();

    public void setBool(String key, boolean value) {
        keys.put(key, Boolean.toString(value));
    }

    public void setString(String key, String value) {
        keys.put(key, value);
    }
}
