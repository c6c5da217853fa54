package com.welnotec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welnotec.models.DeviceInfo;
import com.welnotec.rest.API.Push;
import com.welnotec.rest.SilentRestListener;
import com.welnotec.session.Session;

import java.io.IOException;

/**
 * Push registration of the logged-in user's device. register() gets a GCM registration id (kept
 * in prefs until the app version changes) and sends it to the server with Push.register;
 * unregister() withdraws it from the server and from GCM. The server's appId is the package name.
 */
public class GCMSession {
    private static final String TAG = "GCM";
    /**
     * The GCM sender (project number) whose messages this app receives; the zeros stand until the
     * project's number is set here.
     */
    public static final String SENDER_ID = "000000000000";

    private static final String PREFS_NAME = "gcm_session";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_APP_VERSION = "app_version";

    private final Context context;

    public GCMSession(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The id is fetched off the main thread, because GCM registration blocks; it is sent only if
     * an account is still logged in by then.
     */
    public void register() {
        new PararelAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String registrationId = getStoredRegistrationId();
                if (registrationId == null) {
                    try {
                        registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                        storeRegistrationId(registrationId);
                    } catch (IOException e) {
                        Log.w(TAG, "GCM registration failed", e);
                    }
                }
                return registrationId;
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId != null && Session.getInstance().getAccountToken() != null) {
                    Push.register(context.getPackageName(), registrationId, new DeviceInfo(),
                            new DeviceUuidFactory(context).getDeviceUuid(), getAppVersion(), SilentRestListener.DEFAULT);
                }
            }
        }.defaultExecute();
    }

    /**
     * Call while the account token still exists: the server request needs it. The stored id is
     * dropped, so the next register() gets a new one.
     */
    public void unregister() {
        final String registrationId = getStoredRegistrationId();
        if (registrationId != null) {
            Push.unregister(context.getPackageName(), registrationId, SilentRestListener.DEFAULT);
            getPrefs().edit().remove(KEY_REGISTRATION_ID).remove(KEY_APP_VERSION).apply();
        }
        new PararelAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging.getInstance(context).unregister();
                } catch (IOException e) {
                    Log.w(TAG, "GCM unregistration failed", e);
                }
                return null;
            }
        }.defaultExecute();
    }

    /**
     * Null when none is stored or it was got by another app version.
     */
    private String getStoredRegistrationId() {
        final SharedPreferences prefs = getPrefs();
        final String registrationId = prefs.getString(KEY_REGISTRATION_ID, null);
        if (registrationId == null || prefs.getInt(KEY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion()) {
            return null;
        }
        return registrationId;
    }

    private void storeRegistrationId(String registrationId) {
        getPrefs().edit()
                .putString(KEY_REGISTRATION_ID, registrationId)
                .putInt(KEY_APP_VERSION, getAppVersion())
                .apply();
    }

    private int getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
