/* Stand-in for Google Analytics v2's EasyTracker, which no registry here serves: it tracks nothing. */
package com.google.analytics.tracking.android;

import android.app.Activity;

public final class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
