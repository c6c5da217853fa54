/*
 * Turns the string extras of an incoming push broadcast into a PushNotification and hands it to
 * PushNotificationService. Numeric fields arrive as strings and are parsed with Integer.valueOf.
 * Any exception is caught and logged to Crashlytics, and the notification is then not delivered.
 * This covers a missing bundle and a non-numeric or absent id.
 */
package com.welnotec.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.welnotec.models.PushNotification;
import com.welnotec.services.pushnotification.PushNotificationService;

public class GCMReceiver extends BroadcastReceiver {

  private static String TAG = "GCM";

  public void onReceive(Context context, Intent intent) {
    try {
      Log.d(TAG, "get intent form gcm: " + intent.toString());
      Bundle data = intent.getExtras();
      PushNotification notification = new PushNotification();
      notification.message =  data.getString("message");
      notification.title = data.getString("title");

      String type = data.getString("type");
      // A missing type falls back to DEFAULT; a present one is parsed as an index, so "2" becomes
      // getTypeByIndex(2).
      if (type == null){
        notification.type = PushNotification.Type.DEFAULT;
      } else {
        notification.type = PushNotification.Type.getTypeByIndex(Integer.valueOf(type));
      }

      // Both ids are required: a null string makes Integer.valueOf throw, which aborts the whole
      // notification.
      notification.senderId = Integer.valueOf(data.getString("sender_id"));
      notification.recipientId = Integer.valueOf(data.getString("recipient_id"));
      notification.nick = data.getString("nick");
      // Unlike the ids, open is optional and stays null when the key is absent.
      notification.open = data.containsKey("open") ? Integer.valueOf(data.getString("open")): null;

      // An absent arg key leaves that slot null.
      notification.args[0] = data.getString("arg0");
      notification.args[1] = data.getString("arg1");
      notification.args[2] = data.getString("arg2");
      notification.args[3] = data.getString("arg3");

      // The result code is set before delivery, so it stays OK even if pushNotification then
      // throws.
      setResultCode(Activity.RESULT_OK);
      PushNotificationService.createInstance(context).pushNotification(notification);
    }catch (Exception e){
      Crashlytics.logException(e);
    }
  }
}
