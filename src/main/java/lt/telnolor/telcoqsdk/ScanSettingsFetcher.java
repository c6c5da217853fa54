/*
 * Obtains scan settings from the service for the device's current position. start() arms a
 * 30-second timeout on the handler and starts a LocationScanner. The first fix stops the scanner
 * and posts latitude, longitude and app name as a form to scan/settings. The JSON reply is parsed
 * into a ScanConfig; the scan alarm is rescheduled when the interval differs from the stored one,
 * and the config is saved and passed to SettingsCallback. Every failure path reports through the
 * same callback with a null config and an error string.
 */
package lt.telnolor.telcoqsdk;

import android.content.Context;
import android.os.Handler;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

import lt.telnolor.telcoqsdk.entity.ScanConfig;
import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.signal.FormParams;
import lt.telnolor.telcoqsdk.signal.SilentLogger;
import lt.telnolor.telcoqsdk.signal.ObjectMapperUtils;
import lt.telnolor.telcoqsdk.scan.LocationScanner;
import lt.telnolor.telcoqsdk.scan.ScanListener;
import lt.telnolor.telcoqsdk.scan.ScanTrigger;
import lt.telnolor.telcoqsdk.storage.SettingsStore;

/**
 * Requests and returns scan setting for requested location. After receiving location fix, it sends request to remote
 * server with given parameters and calls back settings to callback.
 */
public class ScanSettingsFetcher {
    private final static String TAG = ScanSettingsFetcher.class.getSimpleName();
    private OkHttpClient client;
    /**
     * Local business logic callback interface
     */
    private SettingsCallback callback;
    /**
     * Used to stop fetching setting after some time
     */
    private Handler handler;
    /**
     * Object to request location
     */
    private LocationScanner locationScanner;
    /**
     * Request parameter
     */
    private final String appName;
    /**
     * Android context to obtain dependencies from.
     */
    private Context context;

    /**
     * Construct setting fetcher
     *
     * @param client  Web client instance to perform service requests
     * @param appName Mobile application name, parameter used in service request
     * @param callback Settings result callback
     */
    public ScanSettingsFetcher(Context context, OkHttpClient client, String appName, SettingsCallback callback) {
        this.client = client;
        this.appName = appName;
        this.callback = callback;
        // Handler() binds to the Looper of the constructing thread, so the fetcher must be built
        // on a thread that has one, and the timeout Runnable later runs on that thread.
        handler = new Handler();
        this.context = context;

        locationScanner = new LocationScanner(new ScanListener() {
            @Override
            public void onScanResult(ScanEntity entity, ScanTrigger trigger) {
                // Only the first fix is used: stopping first keeps later location updates from
                // issuing further settings requests. The timeout is not cleared here, so it keeps
                // running until the HTTP request below finishes or fails.
                locationScanner.stop();
                requestSettings(entity.getLatitude(), entity.getLongitude());
            }

            @Override
            public void onLocationUnavailable() {
                // no location available
                locationScanner.stop();
                // Clearing the handler drops the pending 30-second timeout, so the callback is not
                // told "no location" a second time by it.
                handler.removeCallbacksAndMessages(null);
                callback.onSettingsResult(null, "no location");
            }
        }, context);
    }


    /**
     * Reschedule the scan alarm with the given interval
     * @param seconds Service returned setting interval
     */
    private void rescheduleAlarm(int seconds) {
        // Converts seconds to milliseconds; for example, an interval of 900 is scheduled as
        // 900000.
        new AlarmScheduler(context).scheduleAlarm(false, true, seconds * 1000);
    }

    /**
     * Response body handler
     */
    private void handleResponse(Response response) throws IOException {
        // Only a 200 reply with a body is parsed. Any other code reports the HTTP status message,
        // such as "Not Found" for a 404, with a null config.
        if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
            String resp = response.body().string();
            SilentLogger.verbose(TAG, "settings reponse" + resp);
            ScanConfig config;
            try {
                // NoSuchFieldError from the mapper is rethrown as IOException, so onResponse
                // catches it and reports it through the callback like any other read failure.
                config = ObjectMapperUtils.getMapper().readValue(resp, ScanConfig.class);
            } catch (NoSuchFieldError noSuchFieldError) {
                throw new IOException(noSuchFieldError.getMessage());
            }
            // check old and new interval
            if (getSavedInterval() != config.getScanInterval()) {
                // schedule next scan with new interval
                rescheduleAlarm(config.getScanInterval());
            }
            // Saved only after the interval check above, which reads the previously stored value.
            // For example, stored 3600 and received 1800 reschedules the alarm to 1800 seconds,
            // then stores 1800, so a later identical reply does not reschedule again.
            saveSettings(config);
            callback.onSettingsResult(config, null);
        } else {
            callback.onSettingsResult(null, response.message());
        }
        //Will close the inner stream
        ObjectMapperUtils.closeQuietly(response.body());
    }

    /**
     * Request scan settings
     */
    private void requestSettings(String latitude, String longitude) {
        FormParams formParams = new FormParams();
        formParams.add("api_settings[latitude]", latitude);
        formParams.add("api_settings[longitude]", longitude);
        formParams.add("api_settings[app]", appName);
        // The base URL comes from the telcoq.api.url system property when it is set, otherwise
        // from the built-in default. It must end with a slash, since "scan/settings" is appended
        // directly.
        Request request = new Request.Builder().url(System.getProperty("telcoq.api.url", "https://api.scanservice.example/api/v1/") + "scan/settings").post(formParams.build()).build();
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                SilentLogger.error(TAG, "Failed to receive scan settings");
                // OkHttp calls these callbacks on its own worker thread. Removing the handler's
                // messages here cancels the 30-second timeout, so it cannot fire after the request
                // has ended.
                handler.removeCallbacksAndMessages(null);
                callback.onSettingsResult(null, e.toString());
            }
            @Override
            public void onResponse(Response response) throws IOException {
                SilentLogger.error(TAG, "received config");
                handler.removeCallbacksAndMessages(null);
                try {
                    // Parsing and reading errors surface as IOException and become an error
                    // callback instead of propagating into OkHttp.
                    handleResponse(response);
                } catch (IOException e) {
                    callback.onSettingsResult(null, e.toString());
                }
            }
        };
        // enqueue returns at once; the outcome arrives later through one of the two callbacks
        // above.
        client.newCall(request).enqueue(responseCallback);
    }

    /**
     * Save scan settings into local storage
     */
    private void saveSettings(ScanConfig config) {
        SettingsStore.getInstance(context).saveConfig(config);
    }

    /**
     * Returns saved scan interval from local storage
     */
    private int getSavedInterval() {
        // Reads the same SettingsStore that saveSettings writes to, so this is the interval stored
        // by the previous successful fetch.
        return SettingsStore.getInstance(context).getInterval();
    }

    /**
     * Start settings request
     */
    public void start() {
        // The timeout is armed before the location scan starts, so a failure reported immediately
        // by the scanner still finds it and can remove it. After 30000 ms without a finished
        // request, it stops the scanner and reports "no location".
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locationScanner.stop();
                callback.onSettingsResult(null, "no location");
            }
        }, 30000);
        locationScanner.start();
    }

    /**
     * Interface for setting request callback
     */
    public interface SettingsCallback {
        /**
         * Scan setting callback handler
         * @param config Setting scan configuration object or null in case of error
         * @param errorString Error description if error occured
         */
        void onSettingsResult(ScanConfig config, String errorString);
    }
}
