// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: the push host
// (GCM) is not rebuilt here. register() hands out a registration token made of the package name and
// a random UUID kept for the life of the process; nothing is sent anywhere.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String TAG = "GCM";
    private static final String PROCESS_ID = UUID.randomUUID().toString();

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * Unlike Play services, this never blocks or throws IOException, and gives the same token for
     * the whole process, even after unregister.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String token = context.getPackageName() + ":" + PROCESS_ID;
        Log.d(TAG, "register " + Arrays.toString(senderIds) + ": " + token);
        return token;
    }

    public void unregister() throws IOException {
        Log.d(TAG, "unregister " + context.getPackageName());
    }
}
