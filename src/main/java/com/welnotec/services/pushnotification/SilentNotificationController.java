/*
 * Fallback controller for types with no mapping: processDisplay does nothing, so those pushes
 * produce no notification.
 */
package com.welnotec.services.pushnotification;

import android.content.Context;

import com.welnotec.models.PushNotification;

/**
 * Silent notification. Just for avoid null if no type found.
 */
public class SilentNotificationController extends BaseNotificationController {
    protected SilentNotificationController(Context context) {
        super(context);
    }

    @Override
    protected void processDisplay(PushNotification pushNotification) {

    }

    @Override
    protected String getSettingsKey() {
        return null;
    }
}
