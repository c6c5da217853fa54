/*
 * Cancellable base listener that ignores success, logs errors to Crashlytics and shows a long
 * toast for errors and for no connectivity. After cancel(), isCanceled() returns true.
 * RestRequest.isCanceled() reports that value, so RestQueue skips this listener's callbacks.
 */
package com.welnotec.rest;

import android.content.Context;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.welnotec.main.MyApp;

import lt.telnolor.welnotec.R;

public class SimpleRestListener<T> implements CancellableRestListener<T> {

    private boolean canceled;

    @Override
    public void onSuccess(T response) {
    }

    @Override
    public void onError(RestError error) {
        Crashlytics.logException(error);
        Context context = MyApp.getInstance();
        Toast.makeText(context, context.getString(R.string.error_oops_short), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNoInternet() {
        Context context = MyApp.getInstance();
        Toast.makeText(context, context.getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }
}
