/*
 * Listener that ignores results and lost connectivity and only logs errors to Crashlytics. DEFAULT
 * is one shared instance.
 */
package com.welnotec.rest;

import com.crashlytics.android.Crashlytics;

public class SilentRestListener implements RestListener {

    public static final SilentRestListener DEFAULT = new SilentRestListener();

    @Override
    public void onSuccess(Object response) {
    }

    @Override
    public void onError(RestError error) {
        Crashlytics.logException(error);
    }

    @Override
    public void onNoInternet() {
    }
}
