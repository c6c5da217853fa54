/*
 * Shows a server push whose message is a number from 0 to 9 that selects one of ten predefined
 * texts. The text appears as the body and as expanded big text under the app name title, posted
 * under GROUP_STATIC.
 */
package com.welnotec.services.pushnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.SparseIntArray;

import com.welnotec.main.MainActivity;
import com.welnotec.models.AnalyticsEvent;
import com.welnotec.models.PushNotification;
import com.welnotec.utils.Analytics;

import lt.telnolor.welnotec.R;

public class StaticIndexedNotificationController extends BaseNotificationController {


    /**
     * Maps keys 0 to 9 to string resource ids. Any other key is absent.
     */
    private static final SparseIntArray INDEXED = new SparseIntArray();

    static {
        INDEXED.put(0, R.string.static_notification_0);
        INDEXED.put(1, R.string.static_notification_1);
        INDEXED.put(2, R.string.static_notification_2);
        INDEXED.put(3, R.string.static_notification_3);
        INDEXED.put(4, R.string.static_notification_4);
        INDEXED.put(5, R.string.static_notification_5);
        INDEXED.put(6, R.string.static_notification_6);
        INDEXED.put(7, R.string.static_notification_7);
        INDEXED.put(8, R.string.static_notification_8);
        INDEXED.put(9, R.string.static_notification_9);
    }

    protected StaticIndexedNotificationController(Context context) {
        super(context);
    }

    @Override
    public void processDisplay(PushNotification pushNotification) {
        // The message must be a decimal integer. Otherwise a NumberFormatException is thrown and
        // PushNotificationService catches it.
        int rawNotificationIndex = Integer.valueOf(pushNotification.message);
        // SparseIntArray.get returns 0 for a missing key, so a message such as "12" gives 0 and
        // nothing is shown. Android resource ids are never 0.
        int resourceIndex = INDEXED.get(rawNotificationIndex);

        if(resourceIndex != 0){
            final CharSequence text = getResources().getText(resourceIndex);

            Context context = getContext();
            NotificationCompat.Builder builder = createDefaultBuilder()
                    .setContentText(text);
            // Constructing the style with the builder attaches it to that builder, so no setStyle
            // call is needed.
            new NotificationCompat.BigTextStyle(builder)
                    .setBigContentTitle(getTitle())
                    .bigText(text);

            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(pendingIntent);
            Analytics.event("notification","notify_showed", "server_notification");
            addToNotificationManager(builder, GROUP_STATIC);
        }
    }

    @Override
    protected String getSettingsKey() {
        return null;
    }

    @Override
    protected void fillDefaultIntent(Intent intent) {
        // These extras go on the intent that addToNotificationManager builds through
        // generateDefaultIntent.
        intent.putExtra("analytics_event", new AnalyticsEvent("notification", "notify_press", "server_notification"));
    }
}
