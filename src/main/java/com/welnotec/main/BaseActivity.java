/*
 * Tracks whether the activity is between onStart and onStop and exposes that through isStarted,
 * while reporting start and stop to Analytics. Retention notifications are cancelled when the
 * activity starts and set up again when it stops, with a flag telling whether an account token
 * exists.
 */
package com.welnotec.main;

import android.support.v7.app.ActionBarActivity;

import com.welnotec.session.Session;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.RetentionNotificationUtil;

public class BaseActivity extends ActionBarActivity {


    private boolean started;

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.startActivity(this);
        Analytics.trackFirstLaunch(this);
        started = true;

        RetentionNotificationUtil retentionNotifications = new RetentionNotificationUtil(this);
        retentionNotifications.cancelNotifications();
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        Analytics.stopActivity(this);

        RetentionNotificationUtil retentionNotifications = new RetentionNotificationUtil(this);
        retentionNotifications.setupNotifications(Session.getInstance().getAccountToken() != null);

    }

    public boolean isStarted() {
        return started;
    }

}
