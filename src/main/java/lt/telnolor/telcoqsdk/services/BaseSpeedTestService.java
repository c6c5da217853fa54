/*
 * Holds the state and lifecycle shared by the active and passive scan services. Its onCreate
 * creates the HTTP client, network monitor, handler, an empty current scan and the scan storage.
 * Subclasses call it before creating the controller and scanners, whose results set the done flags
 * and merge into currentScan. timeoutTask ends each session: it saves and syncs the scan when the
 * scan and location parts are done, then stopAll stops the scanners, resets the flags and clears
 * pending callbacks. destroyAll releases the scanners when the service is destroyed.
 */
package lt.telnolor.telcoqsdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import lt.telnolor.telcoqsdk.scan.LocationScanner;
import lt.telnolor.telcoqsdk.scan.ScanController;
import lt.telnolor.telcoqsdk.scan.SignalScanner;
import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.network.monitor.NetworkMonitor;
import lt.telnolor.telcoqsdk.signal.AppLogger;
import lt.telnolor.telcoqsdk.storage.ScanFileStorage;

public abstract class BaseSpeedTestService extends Service {

    protected ScanController testRunner;
    protected SignalScanner signalScanner;
    protected LocationScanner locationScanner;
    protected OkHttpClient httpClient;
    protected Handler handler;
    /**
     * Set by subclass result callbacks and cleared by stopAll; only scanDone and locationDone
     * decide success in timeoutTask.
     */
    protected boolean scanDone;
    protected boolean signalDone;
    protected boolean locationDone;
    /**
     * Guards against starting a second session while one is running; reset by stopAll.
     */
    protected boolean started;
    protected ScanEntity currentScan;
    protected ScanFileStorage scanStorage;
    protected String apiKey;
    protected NetworkMonitor networkChecker;
    /**
     * Set from the runtime class name in onCreate, so it names the concrete subclass in log lines.
     */
    private String tag;

    public BaseSpeedTestService() {
        scanDone = false;
        signalDone = false;
        locationDone = false;
        started = false;

    }

    protected void saveScan(ScanEntity scan) {
        AppLogger.getInstance().log(tag, "saving scan");
        this.scanStorage.addScan(scan, this);
    }


    protected void stopAll() {
        AppLogger.getInstance().log(tag, "stopping all");
        // A fresh scan before stopping means late results go into an empty entity, not the
        // finished one.
        currentScan = new ScanEntity();
        if (testRunner != null) {
            testRunner.stopScanning();
        }
        if (signalScanner != null) {
            signalScanner.stop();
        }
        if (locationScanner != null) {
            locationScanner.stop();
        }
        scanDone = false;
        signalDone = false;
        locationDone = false;
        started = false;
        if (handler != null) {
            // Removes the pending timeoutTask, so a stopped session cannot be finalized later.
            handler.removeCallbacksAndMessages(null);
        }
    }


    protected void startSync() {
        if (apiKey != null) {
            // The key goes in the "api_key" extra, which SyncService reads; without a key no sync
            // is requested.
            Intent i = new Intent(this, SyncService.class);
            i.putExtra("api_key", apiKey);
            startService(i);
        } else {
            AppLogger.getInstance().log(tag, "api key is not set");
        }
    }


    /**
     * Releases resources rather than just stopping them, so it belongs at destruction, after which
     * the scanners are not restarted.
     */
    protected void destroyAll() {
        AppLogger.getInstance().log(tag, "destroy");
        if (testRunner != null) {
            testRunner.release();
        }
        if (signalScanner != null) {
            signalScanner.release();
        }
        if (locationScanner != null) {
            locationScanner.close();

        }
    }


    protected ScanController.DataPolicy connectionCheck = new ScanController.DataPolicy() {
        @Override
        public boolean isDataAllowed() {
            // Data use by the controller is allowed only while the device info reports a
            // connection.
            return signalScanner.getDeviceInfo().isConnected();
        }

    };

    protected Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            // Example: scan and location done but signal missing still counts as success and is
            // saved.
            boolean success = scanDone && locationDone;
            if (success) {
                saveScan(currentScan);
                startSync();
            } else {
                AppLogger.getInstance().log(tag, "scan incomplete, aborting");
            }
            stopAll();
            handler.removeCallbacksAndMessages(null);

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.tag = getClass().getSimpleName();
        this.httpClient = new OkHttpClient();
        // Connect, write and read each time out after 12 seconds.
        this.httpClient.setConnectTimeout(12, TimeUnit.SECONDS);
        this.httpClient.setWriteTimeout(12, TimeUnit.SECONDS);
        this.httpClient.setReadTimeout(12, TimeUnit.SECONDS);
        this.networkChecker = new NetworkMonitor(this);
        handler = new Handler();
        currentScan = new ScanEntity();
        scanStorage = ScanFileStorage.getInstance(this);
    }
}
