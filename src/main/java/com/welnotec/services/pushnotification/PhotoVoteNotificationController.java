/*
 * Shows the notification_vote text titled with the voter's nick, after trying to load the voter's
 * avatar as the large icon. It posts under GROUP_PROFILE_ACTION, the same id visit notifications
 * use, so either kind replaces the other. Tapping opens the photo votes screen.
 */
package com.welnotec.services.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.welnotec.main.MainActivity;
import com.welnotec.models.AnalyticsEvent;
import com.welnotec.models.PushNotification;
import com.welnotec.rest.API.Profile;
import com.welnotec.utils.Analytics;

import lt.telnolor.welnotec.R;

public class PhotoVoteNotificationController extends BaseNotificationController {
    protected PhotoVoteNotificationController(Context context) {
        super(context);
    }

    @Override
    public void processDisplay(PushNotification pushNotification) {
        CharSequence text = getResources().getText(R.string.notification_vote);

        final NotificationCompat.Builder builder = createDefaultBuilder()
                .setContentText(text)
                .setContentTitle(pushNotification.nick);


        Profile.loadUserAvatar(pushNotification.senderId,new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // A null response is a failed load: the notification then shows without the avatar.
                if(response != null && response.getBitmap() == null) return;

                // Volley's ImageLoader may first call onResponse with no bitmap while it is still
                // loading, and the guard above skips that call. The later call carries the bitmap
                // and posts the notification.
                builder.setLargeIcon(response == null ? null : response.getBitmap());
                Analytics.event("notification", "notify_showed", "photo_vote_notification");
                addToNotificationManager(builder, GROUP_PROFILE_ACTION);

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path funnels into onResponse with null, so the notification is still
                // posted.
                onResponse(null, false);
            }
        });

    }

    @Override
    protected String getSettingsKey() {
        // When this setting is disabled, display stops before processDisplay, and no avatar load
        // starts.
        return getContext().getString(R.string.app_preference_notification_enabled_photo_votes);
    }

    @Override
    protected void fillDefaultIntent(Intent intent) {
        intent.putExtra("analytics_event", new AnalyticsEvent("notification", "notify_press", "photo_vote_notification"));
        // addToNotificationManager replaces this EXTRA_OPEN when the push carries its own open
        // value.
        intent.putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_PHOTO_VOTES);
    }
}
