package com.welnotec.abadgeutil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Base for launcher badge helpers; each subclass sets or clears the badge count for this context's
 * package.
 */
abstract class ABadgerProvider {
    static final String TAG = "ABadgeUtil";

    final Context context;

    protected ABadgerProvider(Context context) {
        this.context = context;
    }

    abstract boolean setBadge(int count);

    abstract boolean removeBadge();

    String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Class name of the activity this package's launch intent starts.
     */
    String getLauncherClass() {
        final PackageManager packageManager = context.getPackageManager();
        final Intent launchIntent = packageManager.getLaunchIntentForPackage(getPackageName());
        return launchIntent.getComponent().getClassName();
    }
}
