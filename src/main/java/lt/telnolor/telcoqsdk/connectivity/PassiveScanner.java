/*
 * Watches a phone's mobile connection in the background and calls the ScanListener when the device
 * seems to have no network or no internet over mobile data. start() registers four broadcast
 * receivers, starts the signal scanner and runs runCheck at once and then every configured
 * interval. When signal strength drops into the low range, a check also runs 4 seconds later.
 * runCheck passes a series of gates and then sends an HTTP ping. If the ping fails twice with a
 * network-level error, the listener is told. Separately, a "no_network" broadcast leads to
 * checkOffline, which confirms twice, 4 seconds apart, before reporting. After any report, further
 * checks are suppressed for 15 minutes.
 */
package lt.telnolor.telcoqsdk.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

import lt.telnolor.telcoqsdk.NetworkStateReceiver;
import lt.telnolor.telcoqsdk.entity.NetworkParams;
import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.network.monitor.NetworkMonitor;
import lt.telnolor.telcoqsdk.network.monitor.WifiCellScanner;
import lt.telnolor.telcoqsdk.signal.AppLogger;
import lt.telnolor.telcoqsdk.signal.CompatUtils;
import lt.telnolor.telcoqsdk.signal.SilentLogger;
import lt.telnolor.telcoqsdk.signal.ObjectMapperUtils;
import lt.telnolor.telcoqsdk.storage.SettingsStore;

public class PassiveScanner {

    public interface ScanListener {
        void onNoNetwork(Throwable error, NetworkParams networkParams);
    }

    private final Context context;

    private final OkHttpClient httpClient;

    private final ScanListener callback;

    private final NetworkMonitor telephonyState;
    private final WifiCellScanner signalScanner;

    /**
     * Refreshed from telephony on each "network_changed" broadcast. It is the fallback network
     * description for both kinds of report.
     */
    private NetworkParams lastNetworkInfo;

    /**
     * Set only when the listener is told. isRecentlyCaptured compares against it.
     */
    private Date lastOfflineTime;

    private final Handler pollHandler;
    private final Handler delayHandler;
    /**
     * Set just before each ping. runCheck uses it to allow at most one ping per 60 seconds.
     */
    private Date lastCheckTime;
    /**
     * True while a ping or its retry is in flight. It is cleared on every response and at the end
     * of each failure path that does not retry.
     */
    private boolean checking;

    private boolean started;
    private boolean airplaneMode;

    /**
     * Strongest-looking cell signal from the latest scan, as chosen by minSignal. The delayed
     * check reads it to decide whether the signal is still low.
     */
    private Integer lastSignal;
    /**
     * Signal value that the currently scheduled low-signal check was posted for, or null if none
     * is pending.
     */
    private Integer pendingSignal;

    private static final String logTag = PassiveScanner.class.getSimpleName();

    private BroadcastReceiver networkStateReceiver;
    private BroadcastReceiver airplaneModeReceiver;
    private BroadcastReceiver noNetworkReceiver;
    private BroadcastReceiver networkChangedReceiver;

    public PassiveScanner(final Context context,
                          OkHttpClient httpClient,
                          ScanListener callback) {
        this.context = context;
        this.httpClient = httpClient;
        this.callback = callback;

        // Both handlers bind to the looper of the constructing thread, so every callback posted
        // below runs on that thread.
        pollHandler = new Handler();
        delayHandler = new Handler();
        telephonyState = new NetworkMonitor(context);
        signalScanner = new WifiCellScanner(context, false, false);
        signalScanner.setListener(new WifiCellScanner.ScanCallback() {
            @Override
            public void onScanComplete(ScanEntity entity) {
                // Combines the three technology readings into one value. For example, GSM null,
                // LTE 12 and WCDMA 5 give 5.
                Integer min = minSignal(entity.getGsmSignalStrength(),
                        entity.getLteSignalStrength(),
                        entity.getWcdmaSignalStrength());

                lastSignal = min;
                if (isLowSignal(min)) {
                    AppLogger.getInstance().log(logTag, "trying to start check because of low signal");
                    // Debounces low readings. With pending 5, a reading of 6 just waits. A reading
                    // of 3 cancels the pending run and schedules a new one for 3. Clearing
                    // delayHandler here also drops any pending offline confirmation posted on the
                    // same handler.
                    if (pendingSignal != null) {
                        if (min >= pendingSignal) {
                            AppLogger.getInstance().log(logTag, "check is pending, waiting");
                            return;
                        }
                        delayHandler.removeCallbacksAndMessages(null);
                    }
                    pendingSignal = min;
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pendingSignal = null;
                            // Re-reads lastSignal after the 4-second delay, so a signal that
                            // recovered meanwhile, for example to 12, cancels the check.
                            if (isLowSignal(lastSignal)) {
                                runCheck();
                            } else {
                                AppLogger.getInstance().log(logTag, "current signal is not so low, pending check aborted");
                            }
                        }
                    }, 4000);
                }
            }
        });

        // Seeds the flag from the current system state. After that, only the airplane-mode
        // broadcast's "state" extra updates it.
        airplaneMode = telephonyState.isAirplaneModeOn();

        airplaneModeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                AppLogger.getInstance().log(logTag, "plane mode state changed");
                if (intent.getExtras() != null) {
                    airplaneMode = intent.getExtras().getBoolean("state", false);
                }
                SilentLogger.verbose(logTag, intent.toString());
            }

        };

        networkStateReceiver = new NetworkStateReceiver();

        networkChangedReceiver = new BroadcastReceiver() {
            @Override
            public synchronized void onReceive(Context context, Intent intent) {

                lastNetworkInfo = NetworkParams.fromTelephony(telephonyState);
            }
        };

        noNetworkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Waits 4 seconds before the first offline test, then checkOffline(false)
                // schedules a second test 4 seconds later that can report.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkOffline(false);
                    }
                }, 4000);
            }

        };
    }

    /**
     * Nulls are skipped, and the result is null only when all values are null. After the first
     * non-null value, only non-negative values replace it, when smaller or when it is negative:
     * (null, 12, 5) gives 5, (12, -1, 5) gives 5, and (-70, 5) gives 5.
     */
    private Integer minSignal(Integer... values) {

        Integer min = null;
        for (Integer value : values) {
            if (value != null) {
                if (min == null) {
                    min = value;
                }
                if (value >= 0 && (value < min || min < 0)) {
                    min = value;
                }
            }
        }

        return min;
    }

    /**
     * Reports only when the device looks registered to no operator. That means the SIM is ready, a
     * subscriber ID exists, airplane mode is off, the operator name is empty, and an earlier
     * network with a name was seen. With report false, it only schedules a confirming call with
     * report true.
     */
    private void checkOffline(boolean report) {

        if (isRecentlyCaptured()) {
            return;
        }

        if (!telephonyState.isSimReady()) {
            AppLogger.getInstance().log(logTag, "sim locked, aborting");
            return;
        }

        if (telephonyState.getSubscriberId() == null) {
            AppLogger.getInstance().log(logTag, "no sim, aborting");
            return;
        }

        if (airplaneMode) {
            AppLogger.getInstance().log(logTag, "plane mode enabled, aborting");
            return;
        }

        // A non-empty operator name means the phone is still registered to a network, so there is
        // nothing to report.
        if (!TextUtils.isEmpty(telephonyState.getOperatorName())) {
            AppLogger.getInstance().log(logTag, "operator:" + telephonyState.getOperatorName());
            return;
        }

        if (lastNetworkInfo == null) {
            AppLogger.getInstance().log(logTag, "last network null");
            return;
        }

        if (TextUtils.isEmpty(lastNetworkInfo.getNetworkName())) {
            AppLogger.getInstance().log(logTag, "last network name null");
            return;
        }

        if (report) {
            AppLogger.getInstance().log(logTag, "no GSM network detected");
            lastOfflineTime = new Date();
            callback.onNoNetwork(null, lastNetworkInfo);
        } else {
            // Confirm the missing network once more after a delay
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkOffline(true);
                }
            }, 4000);
        }
    }

    private boolean isLowSignal(Integer signal) {
        // Low means 0 to 7 inclusive. For example, 7 is low, while 8, -1 and null are not.
        return signal != null && signal < 8 && signal >= 0;
    }

    /**
     * Runs either from the poll loop or from a delayed low-signal check. The cheaper local gates
     * come first, so a ping is only sent over active mobile data.
     */
    private void runCheck() {

        if (!CompatUtils.isSupported(context)) {
            // Unsupported devices stop the whole scanner. Because stop clears started, the poll
            // runnable then stops reposting itself.
            stop();
            return;
        }

        if (isRecentlyCaptured()) {
            return;
        }

        if (!telephonyState.isMobileNetwork()) {
            AppLogger.getInstance().log(logTag, "not connected via mobile");
            return;
        }

        AppLogger.getInstance().log(logTag, "connected via mobile");

        if (checking) {
            AppLogger.getInstance().log(logTag, "already checking now, aborting");
            return;
        }

        Date now = new Date();

        // For example, a check 59,999 ms after the last ping is skipped, and one at 60,000 ms goes
        // ahead.
        if (lastCheckTime != null && now.getTime() - lastCheckTime.getTime() < 60000) {
            AppLogger.getInstance().log(logTag, "already checked recently, aborting");
            return;
        }

        if (telephonyState.isWifiConnected()) {
            AppLogger.getInstance().log(logTag, "wifi active, aborting");
            return;
        }

        if (!telephonyState.isMobileDataEnabled()) {
            AppLogger.getInstance().log(logTag, "mobile data disabled, aborting");
            return;
        }

        if (telephonyState.getSubscriberId() == null) {
            AppLogger.getInstance().log(logTag, "no sim, aborting");
            return;
        }

        if (telephonyState.isRoaming() && !telephonyState.isDataRoaming()) {
            AppLogger.getInstance().log(logTag, "roaming without data, aborting");
            return;
        }

        AppLogger.getInstance().log(logTag, "checking using ping...");
        // Both fields are set before the asynchronous call, so a poll or low-signal trigger that
        // arrives during the request is turned away.
        checking = true;
        lastCheckTime = new Date();
        pingDevice();
    }

    private void pingDevice() {
        // The URL can be overridden with the "telcoq.ping.url" system property. FORCE_NETWORK
        // keeps a cached response from hiding a real loss of connectivity.
        Request request = new Request.Builder()
                .url(System.getProperty("telcoq.ping.url", "https://api.service.example/json/device_ping.json"))
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();

                AppLogger.getInstance().log(logTag, "first check failure:" + e.getClass().getSimpleName());

                // Network-level failures are retried once before reporting
                if (e instanceof UnknownHostException
                        || e instanceof SocketTimeoutException
                        || e instanceof SocketException) {
                    retryPing();
                } else {
                    checking = false;
                }
            }

            @Override
            public void onResponse(Response response) {
                // Any HTTP response, even a non-2xx status, proves the internet is reachable, so
                // nothing is reported.
                checking = false;

                if (response.isSuccessful()) {
                    AppLogger.getInstance().log(logTag, "first connection successful to " + "https://api.service.example/json/device_ping.json");
                } else {
                    AppLogger.getInstance().log(logTag, "first request failed but internet exists " + "https://api.service.example/json/device_ping.json");
                }

                // Closes the body so the connection is released back to the client.
                ObjectMapperUtils.closeQuietly(response.body());
            }
        });
    }

    private void retryPing() {

        Request request = new Request.Builder()
                .url(System.getProperty("telcoq.ping.url", "https://api.service.example/json/device_ping.json"))
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public synchronized void onFailure(Request request, IOException e) {
                e.printStackTrace();

                AppLogger.getInstance().log(logTag, "second check failure:" + e.getClass().getSimpleName());

                if (e instanceof UnknownHostException
                        || e instanceof SocketTimeoutException
                        || e instanceof SocketException) {

                    if (lastNetworkInfo != null && callback != null) {

                        NetworkParams new_scan = NetworkParams.fromTelephony(telephonyState);

                        NetworkParams scan = lastNetworkInfo;
                        // Prefers a fresh telephony reading when it names a non-Wifi network type.
                        // Otherwise it keeps the description from the last network_changed
                        // broadcast.
                        if (!TextUtils.isEmpty(new_scan.getNetworkType()) && !new_scan.getNetworkType().equals("Wifi")) {
                            scan = new_scan;
                        }

                        if (scan == null) {
                            AppLogger.getInstance().log(logTag, "no network params, aborting");
                        } else if (!TextUtils.isEmpty(scan.getNetworkType()) && !scan.getNetworkType().equals("Wifi")) {
                            lastOfflineTime = new Date();
                            callback.onNoNetwork(e, scan);
                            AppLogger.getInstance().log(logTag, "no internet connection detected!");
                        } else {
                            AppLogger.getInstance().log(logTag, "scan has no type or is wifi, aborting");
                        }

                    }
                }
                // Runs after every second failure, reported or not, so the next poll can ping
                // again.
                checking = false;
            }

            @Override
            public void onResponse(Response response) {
                checking = false;

                if (response.isSuccessful()) {
                    AppLogger.getInstance().log(logTag, "second connection successful to " + "https://api.service.example/json/device_ping.json");
                } else {
                    AppLogger.getInstance().log(logTag, "second request failed but internet exists " + "https://api.service.example/json/device_ping.json");
                }

                ObjectMapperUtils.closeQuietly(response.body());
            }
        });
    }

    private boolean isRecentlyCaptured() {

        Date now = new Date();

        // The window is 15 * 60 * 1000 = 900,000 ms. A report 10 minutes ago blocks checks, and
        // one 16 minutes ago does not.
        if (lastOfflineTime != null && now.getTime() - lastOfflineTime.getTime() < 15 * 60 * 1000) {
            AppLogger.getInstance().log(logTag, "offline already captured recently, aborting");
            return true;
        }
        return false;
    }

    private long getPingIntervalMs() {
        // The setting is in seconds. Multiplying by 1000L makes the product a long, so large
        // values cannot overflow an int, for example 300 gives 300,000 ms.
        return SettingsStore.getInstance(context).getInterval() * 1000L;
    }

    public void start() {

        // A second start while running only logs, so receivers are never registered twice.
        if (!started) {
            AppLogger.getInstance().log(logTag, "starting");
            started = true;
            // Clears the scanner's previous result before restarting, so an old reading does not
            // trigger a low-signal check.
            signalScanner.resetEntity();
            signalScanner.start();
            // Runs a check at once, then reposts itself while started (runCheck may stop the
            // scanner). The interval is read on every cycle, so a changed setting applies from the
            // next one.
            pollHandler.post(new Runnable() {
                @Override
                public void run() {
                    runCheck();
                    if (started) {
                        pollHandler.postDelayed(this, getPingIntervalMs());
                    }
                }
            });
            context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            context.registerReceiver(networkChangedReceiver, new IntentFilter("lt.telnolor.telcoqsdk.network_changed"));
            context.registerReceiver(noNetworkReceiver, new IntentFilter("lt.telnolor.telcoqsdk.no_network"));
            context.registerReceiver(airplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        } else {
            AppLogger.getInstance().log(logTag, "already started");
        }
    }

    /**
     * Stops the scanner when its service is destroyed.
     */
    public void release() {
        stop();
    }

    public void stop() {
        AppLogger.getInstance().log(logTag, "stoping");
        signalScanner.stop();
        // Removes the repeating poll and any pending low-signal or offline checks. A ping already
        // in flight still completes its callbacks.
        pollHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        started = false;
        lastSignal = null;
        pendingSignal = null;
        // Unregistering a receiver that is not registered throws IllegalArgumentException, for
        // example on a stop before start or a second stop, so the error is caught and logged.
        try {
            context.unregisterReceiver(networkStateReceiver);
            context.unregisterReceiver(networkChangedReceiver);
            context.unregisterReceiver(noNetworkReceiver);
            context.unregisterReceiver(airplaneModeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
