package com.welnotec.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welnotec.receivers.RetentionNotificationReceiver;

/**
 * Local "come back" notifications. When the app is left (setupNotifications), alarms are set for
 * DAYS days later; each one broadcasts to RetentionNotificationReceiver with the day count and
 * whether a user was logged in. Opening the app again cancels them. The leave time is kept in
 * prefs, so initAlarms can set the still-future alarms again after a reboot.
 */
public class RetentionNotificationUtil {
    /** Days after leaving the app at which a notification is shown. */
    private static final int[] DAYS = {1, 3, 5, 7, 14, 30};
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final String PREFS_NAME = "retention_notifications";
    private static final String KEY_LEFT_AT = "left_at";
    private static final String KEY_LOGGED = "logged";

    private final Context context;

    public RetentionNotificationUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Sets the alarms again from the stored leave time (alarms do not survive a reboot). Does
     * nothing when none is stored, i.e. the app was not left since it was last opened.
     */
    public void initAlarms() {
        final SharedPreferences prefs = getPrefs();
        final long leftAt = prefs.getLong(KEY_LEFT_AT, 0);
        if (leftAt > 0) {
            setAlarms(leftAt, prefs.getBoolean(KEY_LOGGED, false));
        }
    }

    /**
     * Cancels all pending alarms and forgets the leave time.
     */
    public void cancelNotifications() {
        final AlarmManager alarmManager = getAlarmManager();
        for (int days : DAYS) {
            alarmManager.cancel(getPendingIntent(days, false));
        }
        getPrefs().edit().remove(KEY_LEFT_AT).remove(KEY_LOGGED).apply();
    }

    /**
     * Starts counting from now and sets the alarms; loggedIn chooses the texts shown later.
     */
    public void setupNotifications(boolean loggedIn) {
        final long now = System.currentTimeMillis();
        getPrefs().edit().putLong(KEY_LEFT_AT, now).putBoolean(KEY_LOGGED, loggedIn).apply();
        setAlarms(now, loggedIn);
    }

    private void setAlarms(long leftAt, boolean loggedIn) {
        final AlarmManager alarmManager = getAlarmManager();
        final long now = System.currentTimeMillis();
        for (int days : DAYS) {
            final long at = leftAt + days * DAY;
            if (at > now) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, at, getPendingIntent(days, loggedIn));
            }
        }
    }

    /**
     * One PendingIntent per day count (its request code); the extras are replaced on each set.
     * Immutable: nothing fills the intent in later.
     */
    private PendingIntent getPendingIntent(int days, boolean loggedIn) {
        final Intent intent = new Intent(context, RetentionNotificationReceiver.class)
                .setAction(RetentionNotificationReceiver.ACTION_PUSH_NOTIFICATION)
                .putExtra(RetentionNotificationReceiver.EXTRA_DAYS, days)
                .putExtra(RetentionNotificationReceiver.EXTRA_LOGGED, loggedIn);
        return PendingIntent.getBroadcast(context, days, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
