/*
 * Collects private messages per sender into one notification that updates as new messages arrive.
 * The static infoHolders map, keyed by sender id, holds each sender's notification id and every
 * message received so far. Each new message rebuilds the notification, using inbox style once
 * there is more than one message, then loads the sender's avatar and posts from the load callback.
 * clear drops a sender's entry and cancels that sender's notification.
 */
package com.welnotec.services.pushnotification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.welnotec.main.MainActivity;
import com.welnotec.models.AnalyticsEvent;
import com.welnotec.models.PushNotification;
import com.welnotec.rest.API.Profile;
import com.welnotec.utils.Analytics;

import java.util.ArrayList;

import lt.telnolor.welnotec.R;

public class PrivateMessageNotificationController extends BaseNotificationController {

    /**
     * Static, so the message lists outlive any single cached controller instance. A sender's list
     * keeps growing until clear is called for that sender.
     */
    private final static SparseArray<InfoHolder> infoHolders = new SparseArray<InfoHolder>();
    
    protected PrivateMessageNotificationController(Context context) {
        super(context);
    }

    @Override
    public void processDisplay(PushNotification pushNotification) {
        InfoHolder infoHolder = infoHolders.get(pushNotification.senderId);
        if (infoHolder == null) {
            // An id is requested once per sender and then reused, so each new message from the
            // same sender updates one notification instead of adding another.
            infoHolder = new InfoHolder(PushNotificationService.requestUniqueIndexCounter());
            infoHolders.append(pushNotification.senderId, infoHolder);
        }
        infoHolder.pushNotifications.add(pushNotification);

        final NotificationCompat.Builder builder = createDefaultBuilder()
                .setContentTitle(pushNotification.title)
                .setTicker(String.format("%s: %s", pushNotification.title, pushNotification.message));

        builder.setContentText(pushNotification.message);

        final int pushNotificationsSize = infoHolder.pushNotifications.size();

        // A single message shows as plain text without the inbox style.
        if (pushNotificationsSize > 1) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                    .setBigContentTitle(pushNotification.title);

            // Example with 7 messages: a "..." line comes first, then total is 5, and the lines
            // read indices 7−5+i, that is 2 through 6, the five newest messages.
            if (pushNotificationsSize > 5) {
                style.addLine("...");
            }

            // show the latest messages, older ones are replaced by "..."
            for (int i = 0, total = Math.min(5, pushNotificationsSize); i < total; i++) {
                PushNotification notification = infoHolder.pushNotifications.get(pushNotificationsSize - total + i);
                style.addLine(notification.message);
            }

            builder.setStyle(style);
            // Shows the full count, for example "7", even though at most five lines are listed.
            builder.setContentInfo(String.valueOf(infoHolder.pushNotifications.size()));
        }

        // Posting waits for the avatar callback.
        Profile.loadUserAvatar(pushNotification.senderId,new AvatarLoaderListener(pushNotification, builder));
    }

    @Override
    protected String getSettingsKey() {
        return getContext().getString(R.string.app_preference_notification_enabled_private_messages);
    }

    @Override
    protected void fillDefaultIntent(Intent intent) {
        intent.putExtra("analytics_event", new AnalyticsEvent("notification", "notify_press", "private_message"));
    }

    /**
     * Reached through PushNotificationService.clearPrivateMessage and does nothing for a sender
     * with no entry. The sender's next message starts a new list with a newly requested id.
     */
    public static void clear(Context context, int userId) {
        InfoHolder infoHolder = infoHolders.get(userId);
        if (infoHolder != null) {
            infoHolders.remove(userId);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(infoHolder.index);
        }
    }

    private static final class InfoHolder {

        public final int index;
        public final ArrayList<PushNotification> pushNotifications;

        private InfoHolder(int index) {
            this.index = index;
            pushNotifications = new ArrayList<PushNotification>();
        }
    }

    private final class AvatarLoaderListener implements ImageLoader.ImageListener {

        private final PushNotification notification;
        private final NotificationCompat.Builder builder;

        private AvatarLoaderListener(PushNotification notification, NotificationCompat.Builder builder) {
            this.notification = notification;
            this.builder = builder;
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            // A null response is a failed load: the notification then shows without the avatar.
            if(response != null && response.getBitmap() == null) return;

            // If clear ran while the avatar was loading, the entry is gone and nothing is posted.
            InfoHolder infoHolder = infoHolders.get(notification.senderId);
            if (infoHolder != null) {
                // generateDefaultIntent takes sender_id from the base class's stored notification,
                // not from this listener's notification field.
                final Intent intent = generateDefaultIntent();
                intent.putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_PRIVATE_CHAT);
                Analytics.event("notification", "notify_showed", "private_message");
                builder.setLargeIcon(response == null ? null : response.getBitmap());
                // infoHolder.index is used both as the notification id and as the request code,
                // which keeps each sender's PendingIntent separate.
                addToNotificationManager(builder, infoHolder.index, intent);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Crashlytics.logException(error);
            onResponse(null, false);
        }
    }
}
