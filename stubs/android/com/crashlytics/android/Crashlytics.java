// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): the crash reporting service is not
// rebuilt here. Nothing is sent anywhere; every call is written to android.util.Log instead.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /**
     * Writes to logcat, unlike Crashlytics, whose log(msg) only adds the message to the next crash
     * report.
     */
    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, "setString " + key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "setUserIdentifier " + identifier);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "setUserName " + name);
    }
}
