// Stand-in for Google Analytics v4's com.google.android.gms.analytics.Tracker: the analytics service
// is not rebuilt here. Hits are written to android.util.Log and sent nowhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.d(GoogleAnalytics.TAG, trackingId + " hit, screen " + screenName + ": " + params);
    }
}
