package com.welnotec.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.welnotec.fragments.dialogs.NoPhotoDialog;
import com.welnotec.main.BaseActivity;
import com.welnotec.models.User;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.CancellableRestListener;
import com.welnotec.rest.RestError;
import com.welnotec.session.Session;

/**
 * Asks a logged-in user without profile (standard) photos to add one, through NoPhotoDialog. After
 * the dialog the prompt is postponed per user: a day when it is dismissed, a week after an upload.
 */
public class NoPhotoHelper {
    private static final String TAG = "NoPhotoHelper";
    private static final String PREFS_NAME = "no_photo_helper";
    private static final String KEY_PREVENT_UNTIL = "prevent_until_";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context;
    private final int userId;

    private NoPhotoHelper(Context context, int userId) {
        this.context = context.getApplicationContext();
        this.userId = userId;
    }

    /**
     * Unless postponed, loads the user's photo counts and shows the dialog when there is no
     * standard photo and the activity is still started.
     */
    public static void showIfNecessary(final BaseActivity activity) {
        final Session session = Session.getInstance();
        if (session.getAccountToken() == null) {
            return;
        }
        final NoPhotoHelper helper = new NoPhotoHelper(activity, session.getUserId());
        if (System.currentTimeMillis() < helper.getPrefs().getLong(helper.getPreventKey(), 0)) {
            return;
        }
        Profile.getProfile("id,photo_stats", new CancellableRestListener<User>() {
            @Override
            public void onSuccess(User user) {
                if (user != null && (user.photoStats == null || user.photoStats.standardCount == 0)) {
                    NoPhotoDialog.createInstance(helper).show(activity.getSupportFragmentManager(), TAG);
                }
            }

            @Override
            public void onError(RestError error) {
                Crashlytics.logException(error);
            }

            @Override
            public void onNoInternet() {
            }

            /**
             * Dropped once the activity has stopped, when a dialog can no longer be shown.
             */
            @Override
            public boolean isCanceled() {
                return !activity.isStarted();
            }
        });
    }

    public void preventForDay() {
        prevent(DAY);
    }

    public void preventForWeek() {
        prevent(7 * DAY);
    }

    /**
     * Postpones the prompt for the given time from now; a shorter postponement never cuts a longer
     * one.
     */
    private void prevent(long millis) {
        final long until = System.currentTimeMillis() + millis;
        if (until > getPrefs().getLong(getPreventKey(), 0)) {
            getPrefs().edit().putLong(getPreventKey(), until).apply();
        }
    }

    private String getPreventKey() {
        return KEY_PREVENT_UNTIL + userId;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
