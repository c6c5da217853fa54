/*
 * Receives the retention alarm broadcast and reads the day count and logged flag from its extras.
 * It passes them as a RetentionNotification to PushNotificationService.
 */
package com.welnotec.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welnotec.models.RetentionNotification;
import com.welnotec.services.pushnotification.PushNotificationService;

/**
 * This broadcast receiver receives notifications from AlarmManager and than notifies PushNotificationService
 */
public class RetentionNotificationReceiver extends BroadcastReceiver {

  /**
   * Action string that senders put on the intent; onReceive itself does not check the action.
   */
  public static final String ACTION_PUSH_NOTIFICATION = "lt.telnolor.welnotec.NO_LOGGED_NOTIFICATION";
  public static final String EXTRA_DAYS = "days";
  public static final String EXTRA_LOGGED = "logged";

  private static final String TAG = "RetentionNotificationReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "received: " + intent.toString());
    // -1 marks a missing extra; a sender that really passes -1 is rejected the same way.
    int days = intent.getIntExtra(EXTRA_DAYS, -1);
    // logged defaults to false when the extra is absent.
    boolean logged = intent.getBooleanExtra(EXTRA_LOGGED, false);
    if (days == -1) {
      // Nothing catches this, so the receiver fails rather than posting a notification with no day
      // count.
      throw new IllegalArgumentException("EXTRA_DAYS must be set");
    }
    RetentionNotification notification = new RetentionNotification();
    notification.days = days;
    notification.logged = logged;
    PushNotificationService.createInstance(context).pushNotification(notification);
  }
}
