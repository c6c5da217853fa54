package com.welnotec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import lt.telnolor.welnotec.R;

public class Settings {

    public static final String FILE_NAME = "global_settings";

    public static final int HIGH_QUALITY_IMAGES_ALWAYS = 0;
    public static final int HIGH_QUALITY_IMAGES_WIFI_ONLY = 1;
    public static final int HIGH_QUALITY_IMAGES_NEVER = 2;

    public static final String KEY_INNER_LAST_NUMBER_SCAN = "inner_last_number_scan";
    public static final String KEY_INNER_IS_LOGGED = "inner_is_logged";
    public static final String KEY_INNER_IS_LOGGED_FIRST_LAUNCH = "inner_is_logged_first_launch";

    private static Settings instance;

    private static final int DEFAULT_HIGH_QUALITY_IMAGES = HIGH_QUALITY_IMAGES_WIFI_ONLY;

    public static Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    private final SharedPreferences pref;

    public final String KEY_CHANGE_PASSWORD;
    public final String KEY_LOGOUT;
    public final String KEY_HIGH_QUALITY_IMAGES;
    public final String KEY_NOTIFICATION_ENABLED_PRIVATE_MESSAGES;
    public final String KEY_NOTIFICATION_ENABLED_PHOTO_VOTES;
    public final String KEY_NOTIFICATION_SOUND;
    public final String KEY_NOTIFICATION_VIBRATE;
    public final String KEY_NOTIFICATION_LED;
    public final String KEY_NOTIFICATION_ENABLED_VISITORS;

    public Settings(Context context) {
        pref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        KEY_CHANGE_PASSWORD = context.getString(R.string.app_preference_main_change_password);
        KEY_LOGOUT = context.getString(R.string.app_preference_main_logout);

        KEY_HIGH_QUALITY_IMAGES = context.getString(R.string.app_preference_high_quality_images);

        KEY_NOTIFICATION_ENABLED_PRIVATE_MESSAGES = context.getString(R.string.app_preference_notification_enabled_private_messages);
        KEY_NOTIFICATION_ENABLED_PHOTO_VOTES = context.getString(R.string.app_preference_notification_enabled_photo_votes);
        KEY_NOTIFICATION_SOUND = context.getString(R.string.app_preference_notification_sound);
        KEY_NOTIFICATION_VIBRATE = context.getString(R.string.app_preference_notification_vibrate);
        KEY_NOTIFICATION_LED = context.getString(R.string.app_preference_notification_led);
        KEY_NOTIFICATION_ENABLED_VISITORS = context.getString(R.string.app_preference_notification_enabled_visitors);
    }

    public SharedPreferences getPref() {
        return pref;
    }

    public int getHighQualityImages() {
        String value = pref.getString(KEY_HIGH_QUALITY_IMAGES, null);
        return value != null ? Integer.valueOf(value) : DEFAULT_HIGH_QUALITY_IMAGES;
    }

    public boolean isNotificationEnabled(String notificationIdentifier) {
        return pref.getBoolean(notificationIdentifier, true);
    }

    public boolean isNotificationVibrateEnabled() {
        return pref.getBoolean(KEY_NOTIFICATION_VIBRATE, true);
    }

    public boolean isNotificationLedEnabled() {
        return pref.getBoolean(KEY_NOTIFICATION_LED, true);
    }

    public boolean isNotificationSoundEnabled() {
        return !"".equals(pref.getString(KEY_NOTIFICATION_SOUND, null));
    }

    public Uri getNotificationSound() {
        String val = pref.getString(KEY_NOTIFICATION_SOUND, null);

        return val != null ? Uri.parse(val) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    }

    public int getLastNumberScan() {
        return getPref().getInt(KEY_INNER_LAST_NUMBER_SCAN, 0);
    }

    public void setLastNumberScan(int numberScan) {
        getPref().edit().putInt(KEY_INNER_LAST_NUMBER_SCAN, numberScan).apply();
    }

    public boolean isLogged() {
        return getPref().getBoolean(KEY_INNER_IS_LOGGED, false);
    }

    public void setIsLogged(boolean isLogged) {
        getPref().edit().putBoolean(KEY_INNER_IS_LOGGED, isLogged).apply();
    }

    public boolean isLoggedFirstLaunch() {
        return getPref().getBoolean(KEY_INNER_IS_LOGGED_FIRST_LAUNCH, false);
    }

    public void logFirstLaunch() {
        getPref().edit().putBoolean(KEY_INNER_IS_LOGGED_FIRST_LAUNCH, true).apply();
    }
}
