package com.welnotec.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask whose defaultExecute runs it on the shared thread pool, in parallel with other
 * tasks, instead of the serial executor that execute() uses.
 */
public abstract class PararelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> defaultExecute(Params... params) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
