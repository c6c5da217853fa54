/*
 * Persists the scan configuration in the "telcoq" shared preferences and reads it back, with
 * fallback defaults.
 */
package lt.telnolor.telcoqsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import lt.telnolor.telcoqsdk.entity.ScanConfig;

public class SettingsStore {

    private static SettingsStore instance = null;

    private final SharedPreferences prefs;
    String prefsName = "telcoq";
    String keyMode = "mode";
    String keyInterval = "interval";
    String keyEnabled = "enabled";
    String keyPassivePackage = "passive_package_name";

    /**
     * 60 * 60 gives 3600, the value getInterval returns before any config is saved.
     */
    int defaultInterval = 60 * 60;

    private SettingsStore(Context ctx) {
        this.prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    /**
     * The first call builds the instance from its context; contexts passed later are ignored.
     */
    public static SettingsStore getInstance(final Context ctx) {
        if(instance == null) {
            instance = new SettingsStore(ctx);
        }
        return instance;
    }

    public int getInterval() {
        return this.prefs.getInt(this.keyInterval, this.defaultInterval);
    }

    /**
     * apply updates the in-memory values at once but writes to disk asynchronously.
     */
    public void saveConfig(ScanConfig config) {
        this.prefs.edit()
                .putBoolean(this.keyEnabled, config.isEnabled())
                .putInt(this.keyMode, config.getScanType())
                .putInt(this.keyInterval, config.getScanInterval())
                .putString(this.keyPassivePackage, config.getPassivePackageName())
                .apply();
    }

    public String getPassivePackageName() {
        return this.prefs.getString(this.keyPassivePackage, "com.android.vending");
    }

    /**
     * Falls back to mode 2 when nothing is saved. getPassivePackageName likewise falls back to a
     * fixed package string.
     */
    public int getMode() {
        return this.prefs.getInt(this.keyMode, 2);
    }

}
