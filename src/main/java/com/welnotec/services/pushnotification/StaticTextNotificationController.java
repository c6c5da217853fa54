/*
 * Shows server-sent free text: the message becomes the body and the expanded big text under the
 * app name title. It posts under GROUP_STATIC, so it replaces any earlier static notification,
 * indexed or text.
 */
package com.welnotec.services.pushnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.welnotec.main.MainActivity;
import com.welnotec.models.AnalyticsEvent;
import com.welnotec.models.PushNotification;
import com.welnotec.utils.Analytics;

public class StaticTextNotificationController extends BaseNotificationController {
    protected StaticTextNotificationController(Context context) {
        super(context);
    }

    @Override
    public void processDisplay(PushNotification pushNotification) {
        Context context = getContext();
        NotificationCompat.Builder builder = createDefaultBuilder()
                .setContentText(pushNotification.message);
        // Passing the builder to the constructor attaches the style to it.
        new NotificationCompat.BigTextStyle(builder)
                .setBigContentTitle(getTitle())
                .bigText(pushNotification.message);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(pendingIntent);

        Analytics.event("notification","notify_showed","server_notification");

        addToNotificationManager(builder, GROUP_STATIC);

    }

    @Override
    protected String getSettingsKey() {
        return null;
    }

    @Override
    protected void fillDefaultIntent(Intent intent) {
        // Applied to the default intent that addToNotificationManager builds.
        intent.putExtra("analytics_event", new AnalyticsEvent("notification","notify_press", "server_notification"));
    }
}
