/*
 * Application class for every AppTestBase test; it grants the listed permissions to the shadowed
 * application before MyApp's own onCreate runs.
 */
package com.welnotec;

import android.Manifest;

import com.welnotec.main.MyApp;

import static org.robolectric.Shadows.shadowOf;

/** MyApp with the install-time permissions granted, as the host grants them before the app starts. */
public class TestApp extends MyApp {
    @Override
    public void onCreate() {
        // Granted before super.onCreate, so start-up code that checks these permissions finds them
        // granted.
        shadowOf(this).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE);
        AppTestBase.server.getPort(); // the stand-in runs and the address settings are set before the app reads them
        super.onCreate();
    }
}
