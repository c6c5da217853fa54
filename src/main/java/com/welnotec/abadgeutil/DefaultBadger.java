/*
 * Sets the launcher badge by sending one broadcast with the count, the package name and the
 * launcher activity's class name as extras. Clearing the badge sends the same broadcast with a
 * count of 0.
 */
package com.welnotec.abadgeutil;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Sends the badge broadcast that many launchers listen for, naming this package and its launcher
 * activity.
 */
class DefaultBadger extends ABadgerProvider {
    private static final String INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String INTENT_EXTRA_BADGE_COUNT = "badge_count";
    private static final String INTENT_EXTRA_PACKAGENAME = "badge_count_package_name";
    private static final String INTENT_EXTRA_ACTIVITY_NAME = "badge_count_class_name";

    DefaultBadger(Context context) {
        super(context);
    }

    @Override
    boolean setBadge(int count) {
        // Any exception from building or sending the intent is logged and turned into false. A
        // true result only means the broadcast was handed to the system, not that a launcher
        // showed it.
        try {
            Intent intent = new Intent(INTENT_ACTION);
            intent.putExtra(INTENT_EXTRA_BADGE_COUNT, count);
            intent.putExtra(INTENT_EXTRA_PACKAGENAME, getPackageName());
            intent.putExtra(INTENT_EXTRA_ACTIVITY_NAME, getLauncherClass());
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Unable to set badge", e);
            return false;
        }
    }

    @Override
    boolean removeBadge() {
        // No separate clear broadcast exists; a count of 0 is what clears the badge.
        return setBadge(0);
    }
}
