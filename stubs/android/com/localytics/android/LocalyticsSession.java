// Stand-in for Localytics' com.localytics.android.LocalyticsSession: the analytics service is not
// rebuilt here. Nothing is recorded or uploaded; calls are written to android.util.Log.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

public class LocalyticsSession {
    private static final String TAG = "Localytics";

    public LocalyticsSession(Context context) {
    }

    public void open(List<String> customDimensions) {
        Log.d(TAG, "open " + customDimensions);
    }

    public void close(List<String> customDimensions) {
        Log.d(TAG, "close " + customDimensions);
    }

    public void upload() {
        Log.d(TAG, "upload: nothing is sent");
    }

    public void tagScreen(String screen) {
        Log.d(TAG, "screen " + screen);
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        Log.d(TAG, "event " + event + " " + attributes);
    }
}
