/* Stand-in for the analytics service's entry point: trackers that only log their hits. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    /**
     * The context is ignored here, unlike the library, which initializes from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public static class Logger {
        private int logLevel;

        public void setLogLevel(int level) {
            logLevel = level;
        }
    }
}
