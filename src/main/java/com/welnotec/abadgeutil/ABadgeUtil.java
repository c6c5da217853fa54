/*
 * Sets or clears the launcher icon badge through static calls. Each call builds a fresh
 * DefaultBadger on the application context and forwards to it, so no badger state is kept between
 * calls.
 */
package com.welnotec.abadgeutil;

import android.content.Context;

/**
 * Sets or clears the count badge on the app's launcher icon.
 */
public final class ABadgeUtil {

    private ABadgeUtil() {
    }

    /**
     * @return true if the badge update was sent.
     */
    public static boolean setBadge(Context context, int count) {
        return getProvider(context).setBadge(count);
    }

    public static boolean removeBadge(Context context) {
        return getProvider(context).removeBadge();
    }

    /**
     * The application context keeps the badger from holding on to an activity.
     */
    private static ABadgerProvider getProvider(Context context) {
        return new DefaultBadger(context.getApplicationContext());
    }
}
