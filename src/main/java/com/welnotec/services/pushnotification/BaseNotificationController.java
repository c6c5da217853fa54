/*
 * Turns incoming push notifications into system notifications and keeps one cached controller for
 * each notification type. A caller gets a controller from getInstance and then calls display.
 * display stores the notification in a field and passes it to the subclass's processDisplay only
 * when the setting named by getSettingsKey is enabled. Subclasses start from createDefaultBuilder
 * and finish with addToNotificationManager, which attaches the tap intent, sound and vibration and
 * then posts the notification. The intent helpers read the stored notification field, so they see
 * whatever notification this controller handled most recently.
 */
package com.welnotec.services.pushnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;

import com.welnotec.main.MainActivity;
import com.welnotec.models.PushNotification;
import com.welnotec.utils.Settings;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import lt.telnolor.welnotec.R;

public abstract class BaseNotificationController {

    /**
     * Fixed notification ids drawn from the shared counter when this class loads. They differ from
     * each other and from every id requested later, because all of them come from one incrementing
     * counter. They also serve as PendingIntent request codes, so two posts under the same group
     * replace each other.
     */
    protected static final int GROUP_PROFILE_ACTION = PushNotificationService.requestUniqueIndexCounter();
    protected static final int GROUP_GENERATED = PushNotificationService.requestUniqueIndexCounter();
    protected static final int GROUP_STATIC = PushNotificationService.requestUniqueIndexCounter();

    /**
     * Cache of controllers keyed by type. The soft references let the garbage collector drop an
     * unused controller under memory pressure, and getInstance then builds a fresh one.
     */
    private final static HashMap<PushNotification.Type, SoftReference<BaseNotificationController>> instances = new HashMap<PushNotification.Type, SoftReference<BaseNotificationController>>();

    private final Context context;
    private final Resources resources;
    /**
     * display overwrites this on every call. generateDefaultIntent and addToNotificationManager
     * read it when they run, including when they run from asynchronous avatar or stats callbacks.
     */
    private PushNotification pushNotification;
    /**
     * Filled lazily with the app name on the first getTitle call and reused afterwards.
     */
    private CharSequence title;

    protected BaseNotificationController(Context context) {
        this.context = context;
        resources = context.getResources();
    }

    /**
     * Entry point used by PushNotificationService. Because the method is final, the settings check
     * always runs before processDisplay.
     */
    final void display(PushNotification pushNotification) {
        this.pushNotification = pushNotification;

        if (Settings.getInstance(context).isNotificationEnabled(getSettingsKey())){
             processDisplay(pushNotification);
        }
    }

    protected abstract void processDisplay(PushNotification pushNotification);

    protected abstract String getSettingsKey();

    /* tools for subclasses */

    protected Context getContext() {
        return context;
    }

    protected CharSequence getTitle() {
        if (title == null) {
            title = context.getText(R.string.app_name);
        }
        return title;
    }

    protected NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected void addToNotificationManager(NotificationCompat.Builder builder, int notificationIndex) {
        addToNotificationManager(builder, notificationIndex, generateDefaultIntent());
    }

    /**
     * When the push carries an open target, the intent is cloned before EXTRA_OPEN is added, so
     * the caller's intent object is left unchanged. This replaces any EXTRA_OPEN the caller
     * already set. FLAG_UPDATE_CURRENT with notificationIndex as request code means a later post
     * with the same index updates the extras of the earlier PendingIntent.
     */
    protected void addToNotificationManager(NotificationCompat.Builder builder, int notificationIndex, Intent intent) {
        if (pushNotification.open != null) {
            intent = (Intent) intent.clone();
            intent.putExtra(MainActivity.EXTRA_OPEN, pushNotification.open);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context,notificationIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // silentNotification returns false by default. A subclass returns true from it to skip
        // sound and vibration.
        if(!silentNotification()){
            addSoundAndVibrateToBuilder(builder);
        }


        // Posting under an id that is already showing replaces that notification rather than
        // adding another.
        getNotificationManager().notify(notificationIndex, builder.build());
    }

    protected Resources getResources() {
        return resources;
    }

    /**
     * Builds the intent from the stored notification, so display must have run first. SINGLE_TOP
     * reuses MainActivity when it is already on top. The fillDefaultIntent hook lets subclasses
     * add their own extras.
     */
    protected final Intent generateDefaultIntent() {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("sender_id", pushNotification.senderId);
        fillDefaultIntent(intent);
        return intent;
    }

    protected void fillDefaultIntent(Intent intent){/*nothing*/}

    /**
     * Every notification gets the app name as title, the small icon, and auto-cancel on tap, and
     * subclasses may override the title. When the LED setting is on, the light is blue, 500 ms on
     * and 1000 ms off.
     */
    protected NotificationCompat.Builder createDefaultBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(getTitle())
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true);

        if(Settings.getInstance(getContext()).isNotificationLedEnabled()){
            builder.setLights(Color.BLUE,500,1000);
        }

        return builder;
    }

    /**
     * @return if true no sound and vibrate, and opposite
     */
    protected boolean silentNotification(){return false;}

    /**
     * A controller is rebuilt when there is no entry or when its soft reference has been cleared.
     * It is built with the application context, so the cached controller never holds an activity.
     */
    public static BaseNotificationController getInstance(Context context, PushNotification.Type type) {
        SoftReference<BaseNotificationController> displayRef = instances.get(type);
        BaseNotificationController display = displayRef == null ? null : displayRef.get();

        if (display == null) {
            context = context.getApplicationContext();
            display = createInstance(context, type);
            instances.put(type, new SoftReference<BaseNotificationController>(display));
        }

        return display;
    }

    /**
     * The pattern {0, 200} starts at once and vibrates for 200 ms. Vibration needs any ringer mode
     * except silent plus the vibrate setting. Sound needs normal ringer mode plus the sound
     * setting.
     */
    protected void addSoundAndVibrateToBuilder(NotificationCompat.Builder builder){
        final Settings settings = Settings.getInstance(getContext());
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.getRingerMode()  != AudioManager.RINGER_MODE_SILENT && settings.isNotificationVibrateEnabled()) {
            long[] pattern = {0, 200};
            builder.setVibrate(pattern);
        }

        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            if (settings.isNotificationSoundEnabled()) {
                builder.setSound(settings.getNotificationSound());
            }
        }

    }

    /**
     * Each known type gets its own controller. Any other type falls back to
     * SilentNotificationController, which shows nothing.
     */
    private static BaseNotificationController createInstance(Context applicationContext, PushNotification.Type type) {
        BaseNotificationController instance;
        switch (type) {
            case PRIVATE_MESSAGE:
                instance = new PrivateMessageNotificationController(applicationContext);
                break;
            case VISIT:
                instance = new VisitNotificationController(applicationContext);
                break;
            case STATIC_INDEXED_MESSAGE:
                instance = new StaticIndexedNotificationController(applicationContext);
                break;
            case STATIC_TEXT_MESSAGE:
                instance = new StaticTextNotificationController(applicationContext);
                break;
            case INNER_RETENTION:
                instance = new InnerRetentionNotificationController(applicationContext);
                break;
            case PHOTO_VOTE:
                instance = new PhotoVoteNotificationController(applicationContext);
                break;
            default:
                instance = new SilentNotificationController(applicationContext);
        }
        return instance;
    }

}
