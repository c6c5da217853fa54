package com.welnotec.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnotec.utils.RetentionNotificationUtil;

/**
 * This broadcast receiver receives notification after device boot and sets 'no logged' AlartManagers
 */
public class StartupReceiver extends BroadcastReceiver {

  /**
   * Alarms set with AlarmManager are cleared on reboot, so they are set again here after boot.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    new RetentionNotificationUtil(context).initAlarms();
  }
}
