/*
 * Receives push notifications and drops any addressed to a different user. It offers each
 * remaining one to registered listeners and, only when none of them consumes it, hands it to the
 * controller for its type. It also gives out increasing ids from a static counter, which
 * controllers use as notification ids and request codes. It can cancel a notification by id or
 * clear a sender's private messages.
 */
package com.welnotec.services.pushnotification;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.welnotec.models.PushNotification;
import com.welnotec.session.Session;

import java.util.ArrayList;

public class PushNotificationService {

    private static final String TAG = "GCM";

    private static PushNotificationService instance;
    /**
     * Shared by all controllers. Each call returns the current value and then increments it, so if
     * nothing else has requested an id, the first three calls return 0, 1 and 2.
     */
    private static int pushNotificationIndexCounter = 0;

    private final ArrayList<NotificationListener> notificationListeners = new ArrayList<NotificationListener>();
    private final Context context;

    private PushNotificationService(Context context) {
        this.context = context.getApplicationContext();
    }

    /* singleton */
    public static PushNotificationService createInstance(Context context) {
        // Later calls ignore their context argument and return the first instance.
        if (instance == null) {
            instance = new PushNotificationService(context);
        }
        return instance;
    }

    /* public api */
    public static int requestUniqueIndexCounter() {
        return pushNotificationIndexCounter++;
    }

    public void pushNotification(final PushNotification pushNotification) {
        // A recipientId of 0 means any user. Otherwise it must equal the session's user id, and a
        // push that does not match is dropped without notice.
        if (pushNotification.recipientId == 0 || Session.getInstance().getUserId() == pushNotification.recipientId) {
            if (notifyAboutNewNotification(pushNotification)) {
                Log.d(TAG, "listener consumed notification");
                return;
            } else {
                try {
                    // RuntimeExceptions from a controller, for example a failed cast or number
                    // parse, are logged and not rethrown.
                    BaseNotificationController.getInstance(context, pushNotification.type).display(pushNotification);
                } catch (RuntimeException e) {
                    Log.e(TAG, "error", e);
                    Crashlytics.logException(e);
                }
            }
        }
    }

    public void clearCategory(int category) {
        // -1 is the "argument missing" marker. Any other value is cancelled as a notification id,
        // for example GROUP_STATIC.
        if (category == -1) {
            throw new IllegalArgumentException("You must set EXTRA_CATEGORY argument");
        }

        getNotificationManager().cancel(category);
    }

    public void clearPrivateMessage(int senderId) {
        PrivateMessageNotificationController.clear(context, senderId);
    }

    public void addNotificationListener(NotificationListener notificationListener) {
        // Adding the same listener twice is ignored.
        if (!notificationListeners.contains(notificationListener)) {
            notificationListeners.add(notificationListener);
        }
    }

    public void removeNotificationListener(NotificationListener notificationListener) {
        notificationListeners.remove(notificationListener);
    }

    /* tools */

    private boolean notifyAboutNewNotification(PushNotification pushNotification) {
        // Iterating over a copy lets a listener add or remove listeners during its callback. The
        // first listener to return true stops the loop, and later listeners are not called.
        ArrayList<NotificationListener> temp = new ArrayList<NotificationListener>(notificationListeners);
        boolean consumed = false;
        for (NotificationListener listener : temp) {
            if (listener.onNotificationReceived(pushNotification)) {
                consumed = true;
                break;
            }
        }
        return consumed;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public interface NotificationListener {
        boolean onNotificationReceived(PushNotification pushNotification);
    }
}
