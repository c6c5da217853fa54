/*
 * Runs when the scheduled broadcast arrives. It exits early on an unsupported device. It then
 * starts the active speed test service with a start-scan flag, and also the passive service when
 * the stored mode equals 1, but only when an API key can be read. Without a key it only logs a
 * warning.
 */
package lt.telnolor.telcoqsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import lt.telnolor.telcoqsdk.signal.ApiKeyReader;
import lt.telnolor.telcoqsdk.signal.CompatUtils;
import lt.telnolor.telcoqsdk.services.ActiveSpeedTestServiceService;
import lt.telnolor.telcoqsdk.services.PassiveSpeedTestService;
import lt.telnolor.telcoqsdk.storage.SettingsStore;

/**
 * Broadcast receiver for the periodic alarm.
 * Starts the speed test services whenever the scheduled alarm fires.
 */
public final class AlarmReceiver extends BroadcastReceiver
{
    private static final String logTag = AlarmReceiver.class.getSimpleName();

    /**
     * Start Service
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Unsupported devices get no service and no log entry.
        if (! CompatUtils.isSupported(context)) {
            return;
        }


        try {

            SettingsStore st = SettingsStore.getInstance(context);
            int mode = st.getMode();

            String sdkID = ApiKeyReader.getApiKey(context);
            // A null key skips both services, whatever the stored mode is.
            if (sdkID != null) {
                // Starting Active SpeedTest
                Intent intent2 = new Intent(context, ActiveSpeedTestServiceService.class);
                intent2.putExtra("startScanKey", true);
                context.startService(intent2);


                // start passive scan
                if (mode == 1) {
                    context.startService(new Intent(context, PassiveSpeedTestService.class));
                }
            } else {
                Log.w("TAG", "TelcoSDK no API KEY in Android manifest");
            }
        }
        catch (Exception e)
        {
            // Exceptions from settings, key reading or service starts are printed and swallowed,
            // so the receiver always returns normally.
            e.printStackTrace();
        }
    }
}
