/*
 * Stand-in for the Google Analytics for Android tracker
 * (com.google.android.apps.analytics.GoogleAnalyticsTracker), which no package registry serves:
 * only the members the app calls, and none of them sends anything.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, Context context) {
    }

    public void trackPageView(String page) {
    }

    public boolean dispatch() {
        return true;
    }

    public void stop() {
    }
}
