// Stand-in for Google Analytics (play-services-analytics): trackers only log their hits.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
        }
    };

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Logger getLogger() {
        return logger;
    }

    public void enableAutoActivityReports(Application application) {
    }

    /**
     * Only logs the flag; the library keeps it and stops hits from being dispatched.
     */
    public void setDryRun(boolean dryRun) {
        Log.d(Tracker.TAG, "dry run " + dryRun);
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(propertyId);
    }
}
