/*
 * Shows profile visit notifications either as a summary of how many visits occurred or as a single
 * visitor with nick and avatar. The summary posts at once. The single visit posts after the avatar
 * load finishes or fails. Both use GROUP_PROFILE_ACTION, and tapping opens the visits screen.
 */
package com.welnotec.services.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.welnotec.main.MainActivity;
import com.welnotec.models.AnalyticsEvent;
import com.welnotec.models.PushNotification;
import com.welnotec.rest.API.Profile;
import com.welnotec.utils.Analytics;

import lt.telnolor.welnotec.R;

public class VisitNotificationController extends BaseNotificationController {

    protected VisitNotificationController(Context context) {
        super(context);
    }

    @Override
    public void processDisplay(PushNotification pushNotification) {
        final Resources res = getResources();
        // The first argument is read as an int with default 0. A positive value selects the
        // summary form.
        final int groupNum = pushNotification.getArgInt(0, 0);
        final NotificationCompat.Builder builder = createDefaultBuilder();

        if (groupNum > 0) {

            builder.setContentTitle(res.getString(R.string.notification_visit_group_title));
            // The quantity string picks its plural form from groupNum and also formats that number
            // into the text, for example groupNum 3 gives the plural form with 3 filled in.
            builder.setContentText(res.getQuantityString(R.plurals.notification_visit_group, groupNum, groupNum));
            // Posted immediately, without loading any avatar.
            addToNotificationManager(builder, GROUP_PROFILE_ACTION);
            Analytics.event("notification", "notify_showed", "visit_notification");

        } else {

            builder.setContentTitle(pushNotification.nick);
            // The visitor's nick appears both as the title and inside the text.
            builder.setContentText(res.getString(R.string.notification_visit, pushNotification.nick));

            Profile.loadUserAvatar(pushNotification.senderId,new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // A null response is a failed load: the notification then shows without the avatar.
                    if(response != null && response.getBitmap() == null) return;

                    // A null response, which comes from the error path, posts the notification
                    // without a large icon.
                    builder.setLargeIcon(response == null ? null : response.getBitmap());
                    addToNotificationManager(builder, GROUP_PROFILE_ACTION);

                    Analytics.event("notification", "notify_showed", "visit_notification");
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    onResponse(null, false);
                }
            });

        }

    }

    @Override
    protected String getSettingsKey() {
        return getContext().getString(R.string.app_preference_notification_enabled_visitors);
    }

    @Override
    protected void fillDefaultIntent(Intent intent) {
        intent.putExtra("analytics_event", new AnalyticsEvent("notification", "notify_press", "visit_notification"));
        intent.putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_VISITS);
    }
}
