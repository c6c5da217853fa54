package lt.telnolor.telcoqsdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import lt.telnolor.telcoqsdk.services.ActiveSpeedTestServiceService;
import lt.telnolor.telcoqsdk.signal.AppLogger;
import lt.telnolor.telcoqsdk.signal.CompatUtils;
import lt.telnolor.telcoqsdk.storage.SettingsStore;

public final class TelcoqSDKManager {

    /**
     * The field is volatile so that double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile TelcoqSDKManager instance = null;
    private static final String logTag = TelcoqSDKManager.class.getSimpleName();

    private boolean initialized;

    protected TelcoqSDKManager() {
    }


    private static boolean hasBootPermission(Context context) {

        return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }

    public static TelcoqSDKManager getInstance() {

        if (instance == null) {
            synchronized (TelcoqSDKManager.class) {
                if (instance == null) {
                    instance = new TelcoqSDKManager();
                }
            }
        }

        return instance;
    }


    /**
     * Synchronized, so concurrent calls run one at a time. Repeated calls are allowed, and the
     * scheduler keeps any alarm already set.
     */
    public synchronized void init(final Context context) {
        AppLogger.getInstance().verbose(logTag, "Starting Telcoq SDK...");
        if (context == null) {
            throw new IllegalArgumentException("Telcoq SDK context is null");
        }

        // We need to make some sanity checks to see if the user has all the necessary manifest
        // permissions
        if (! hasBootPermission(context)) {
            throw new SecurityException("Telcoq SDK does not have permission: "
                    + Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }

        // scan interval in seconds
        int scanInterval = SettingsStore.getInstance(context).getInterval();

        // alarm for the periodic scans
        final AlarmScheduler alarmScheduler = new AlarmScheduler(context);
        // With forceStart=true and rescheduling=false, the first scan runs 60 seconds after init
        // and an existing alarm is left as is. Intervals above 2,147,483 seconds overflow the int
        // millisecond value.
        alarmScheduler.scheduleAlarm(true, false, scanInterval * 1000);

        // start active scanner
        if (CompatUtils.isSupported(context)) {
            Intent intent = new Intent(context, ActiveSpeedTestServiceService.class);
            intent.putExtra("startScanKey", true);
            context.startService(intent);
        }

        // This is reached only when nothing above threw.
        initialized = true;
        AppLogger.getInstance().verbose(logTag, "Telcoq SDK Initialized");
    }

    public boolean isInitialized() {
        return initialized;
    }
}
