/*
 * Shows retention reminders whose text depends on retentionNotification.days and on whether the
 * user is logged in. For a user who is not logged in, the text comes from days alone and the
 * notification is posted immediately. For a logged-in user, message stats are fetched first and
 * the text is chosen again from days and unread counts. In that case the notification is posted
 * only when the request succeeds. Every post uses GROUP_GENERATED, so a new reminder replaces the
 * previous one.
 */
package com.welnotec.services.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.welnotec.main.MainActivity;
import com.welnotec.models.AnalyticsEvent;
import com.welnotec.models.PushNotification;
import com.welnotec.models.RetentionNotification;
import com.welnotec.models.Stats;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.session.Session;
import com.welnotec.utils.Analytics;

import java.util.Random;

import lt.telnolor.welnotec.R;

public class InnerRetentionNotificationController extends BaseNotificationController {

    public InnerRetentionNotificationController(Context context) {
        super(context);
    }

    @Override
    public void processDisplay(PushNotification pushNotification) {
        // The cast requires INNER_RETENTION pushes to arrive as RetentionNotification. A
        // ClassCastException is a RuntimeException, which PushNotificationService catches and
        // logs.
        final RetentionNotification retentionNotification = (RetentionNotification) pushNotification;
        // The not-logged text is computed on both paths and becomes the builder's initial text.
        // The stats callback overwrites it on the logged path.
        final CharSequence text = getResources().getText(getTextResNoLogged(retentionNotification.days));
        final NotificationCompat.Builder builder = createDefaultBuilder()
                .setContentText(text);
        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(getTitle())
                .bigText(text);
        builder.setStyle(bigTextStyle);

        if(retentionNotification.logged){
            displayLogged(retentionNotification, builder, bigTextStyle);
        } else {
            Analytics.event("notification", "notify_showed", "not_logged_in");
            addToNotificationManager(builder, GROUP_GENERATED);
        }
    }

    @Override
    protected String getSettingsKey() {
        return null;
    }

    @Override
    protected void fillDefaultIntent(Intent intent) {
        // This only affects the default intent used on the not-logged path. The logged path builds
        // its own intent labelled "retention".
        intent.putExtra("analytics_event", new AnalyticsEvent("notification", "notify_press", "not_logged_in"));
    }

    /**
     * Nothing is posted when there is no account token. Nothing is posted either on no internet or
     * on error; errors are only logged.
     */
    private void displayLogged(final RetentionNotification retentionNotification, final NotificationCompat.Builder builder, final NotificationCompat.BigTextStyle bigTextStyle){
        final Session session = Session.getInstance();

        if(session.getAccountToken() != null) {

            Profile.stats(new SimpleRestListener<Stats>() {
                @Override
                public void onNoInternet() {

                }

                @Override
                public void onError(RestError error) {
                    Crashlytics.logException(error);
                }

                @Override
                public void onSuccess(Stats response) {

                    int textRes = getTextResLogged(retentionNotification.days, response.messagesFriends, response.messageOthers);
                    CharSequence text = getResources().getText(textRes);
                    builder.setContentText(text);
                    bigTextStyle.bigText(text);

                    final Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.putExtra("analytics_event", new AnalyticsEvent("notification", "notify_press", "retention"));

                    // Applies only on day 1 with zero unread messages. The screen to open is
                    // chosen 50/50 between the match game and meet-new-people.
                    if(retentionNotification.days == 1 && response.messageOthers + response.messagesFriends == 0){
                        // user logged
                        // not logged days == 1
                        // messages == 0

                        intent.putExtra(MainActivity.EXTRA_OPEN, new Random().nextBoolean() ? MainActivity.OPEN_MATCH_GAME : MainActivity.OPEN_MEET_NEW_PEOPLE);
                    }

                    // This runs after the random choice, so it wins when both apply. Example: days
                    // 1 with 0 messages falls into the random branch of getTextResLogged; if that
                    // picks notification_9, EXTRA_OPEN ends up as OPEN_PHOTO_VOTES.
                    if(textRes == R.string.retention_notification_9){
                        intent.putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_PHOTO_VOTES);
                    }



                    Analytics.event("notification", "notify_showed", "retention");
                    // This intent has no SINGLE_TOP flag and no sender_id, unlike
                    // generateDefaultIntent. If the push carries its own open value,
                    // addToNotificationManager replaces the EXTRA_OPEN set above.
                    addToNotificationManager(builder, GROUP_GENERATED, intent);

                }
            });
        }
    }

    /**
     * Mapping: days up to 1 gives 7, days 2–3 gives 4, days 4–5 gives 5, days 6–7 gives 4, and
     * more than 7 gives 6. Example, days 6: it is not ≤1, it is >3, it is not ≤5 and it is not >7,
     * so the default 4 stays.
     */
    private int getTextResNoLogged(int days){
        int retentionNotification = R.string.retention_notification_4;

        if(days <= 1){
            retentionNotification = R.string.retention_notification_7;
        } else if(days > 3) {
            if(days <= 5){
                retentionNotification = R.string.retention_notification_5;
            } else if (days > 7){
                retentionNotification = R.string.retention_notification_6;
            }
        }

        return retentionNotification;
    }

    /**
     * Friends unread: more than 3 days gives 2, otherwise 0. Otherwise, others unread: up to 3
     * days gives 1, 4–7 gives 3, and more than 7 gives 6. With no unread at all: 3–6 days gives 1,
     * under 3 picks one of 3, 4, 5 or 9 with a quarter chance each, and 7 or more gives 0.
     * Example: days 5, friends 0, others 2 gives 3.
     */
    private int getTextResLogged(int days, int unreadedFriends, int unreadedOthers){
        int retentionNotification = R.string.retention_notification_0;
        if (unreadedFriends > 0){
            if (days > 3) {
                retentionNotification = R.string.retention_notification_2;
            }
        } else if (unreadedOthers > 0){
            if(days <= 3){
                retentionNotification = R.string.retention_notification_1;
            } else {
                if(days <=7){
                    retentionNotification = R.string.retention_notification_3;
                } else {
                    retentionNotification = R.string.retention_notification_6;
                }
            }
        } else {
            if(days < 7) {
                if (days >= 3){
                    retentionNotification = R.string.retention_notification_1;
                } else {
                    Random random = new Random();
                    switch (random.nextInt(4)){
                        case 0:
                            retentionNotification = R.string.retention_notification_3;
                            break;
                        case 1:
                            retentionNotification = R.string.retention_notification_4;
                            break;
                        case 2:
                            retentionNotification = R.string.retention_notification_5;
                            break;
                        case 3:
                            retentionNotification = R.string.retention_notification_9;
                            break;
                        default:
                            // nextInt(4) only returns 0 to 3, so this branch is never reached.
                            throw new RuntimeException("WTF");
                    }
                }
            }
        }
        return retentionNotification;
    }
}
