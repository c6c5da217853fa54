/*
 * Runs passive scanning as a long-lived service and opens a timed scan session whenever the
 * passive scanner asks for one. onStartCommand refreshes the API key and starts the
 * PassiveScanner, which calls allowSpeedTest; that gate starts the 45-second timeout and the
 * location and signal scanners once per session. When there is no network, onNoNetwork builds a
 * scan with -1 speeds from the given parameters and, if the gate opens, passes it to the
 * controller. Results merge into currentScan as in the active service, and the inherited timeout
 * saves them with type 1 and syncs.
 */
package lt.telnolor.telcoqsdk.services;

import android.content.Intent;

import lt.telnolor.telcoqsdk.scan.LocationScanner;
import lt.telnolor.telcoqsdk.scan.ScanController;
import lt.telnolor.telcoqsdk.scan.ScanTrigger;
import lt.telnolor.telcoqsdk.scan.SignalScanner;
import lt.telnolor.telcoqsdk.connectivity.PassiveScanner;
import lt.telnolor.telcoqsdk.entity.NetworkParams;
import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.signal.ApiKeyReader;
import lt.telnolor.telcoqsdk.signal.AppLogger;
import lt.telnolor.telcoqsdk.signal.CompatUtils;

public class PassiveSpeedTestService extends BaseSpeedTestService implements lt.telnolor.telcoqsdk.scan.ScanListener,
        lt.telnolor.telcoqsdk.scan.GatedScanListener,
        PassiveScanner.ScanListener {


    private static final String tag = PassiveSpeedTestService.class.getSimpleName();

    private PassiveScanner passiveScanner;

    @Override
    public void onLocationUnavailable() {
        stopAll();
    }


    @Override
    public void onNoNetwork(Throwable ex, NetworkParams params) {
        // Null parameters are ignored, so no placeholder scan is created.
        if (params != null) {
            ScanEntity scan = new ScanEntity();
            // -1 marks the speeds as not measured, since the test failed for lack of network.
            scan.setDownloadSpeed(-1);
            scan.setUploadSpeed(-1);
            params.fillMissing(scan);
            // Passing false opens the session without copying telephony parameters, since params
            // already filled the scan.
            if (allowSpeedTest(false)) {
                testRunner.processScan(scan);
            }
        }
    }

    @Override
    protected void saveScan(ScanEntity scan) {
        // Type 1 here, against 2 in the active service.
        scan.setScanType(1);
        super.saveScan(scan);
    }

    @Override
    public void onScanResult(ScanEntity scan, ScanTrigger mode) {

        switch (mode) {
            case LOCATION: {
                locationDone = true;
                break;
            }
            case SIGNAL: {
                signalDone = true;
                break;
            }
            case SCAN: {
                scanDone = true;
                break;
            }
        }
        currentScan.merge(scan);
    }

    @Override
    public boolean allowSpeedTest(boolean upload) {
        if (!CompatUtils.isSupported(this)) {
            stopSelf();
            return false;
        }
        if (started) {
            return false;
        }
        AppLogger.getInstance().log(tag, "second part of passive scan started");
        handler.postDelayed(timeoutTask, 45000);
        started = true;
        locationScanner.start();
        signalScanner.start();
        // The upload flag only controls whether telephony parameters are copied into the current
        // scan.
        if (upload) {
            NetworkParams.fromTelephony(networkChecker).fillMissing(currentScan);
        }
        return true;
    }

    @Override
    protected void destroyAll() {
        super.destroyAll();
        if (passiveScanner != null) {
            passiveScanner.release();
        }
    }

    @Override
    public void onCreate() {

        if (!CompatUtils.isSupported(this)) {
            // Returning before super.onCreate leaves every field null; onStartCommand checks
            // passiveScanner, and the base stop and destroy methods check for null.
            stopSelf();
            return;
        }
        super.onCreate();
        AppLogger.getInstance().log(tag, "onCreate");
        signalScanner = new SignalScanner(this, this);
        testRunner = new ScanController(this, this, 1, connectionCheck);
        locationScanner = new LocationScanner(this, this);
        passiveScanner = new PassiveScanner(this, httpClient, this);

    }

    @Override
    public void onDestroy() {
        AppLogger.getInstance().log(tag, "onDestroy");
        // Stops the session and clears its timeout before the scanners are released.
        stopAll();
        destroyAll();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.getInstance().log(tag, "onStartCommand");
        final String key;
        key = ApiKeyReader.getApiKey(this);
        if (key != null) {
            apiKey = key;
        } else {
            AppLogger.getInstance().log(tag, "no api key");
        }
        if (passiveScanner != null) {
            passiveScanner.start();
        }
        // Asks the system to restart the service with the last intent if it is killed.
        return START_REDELIVER_INTENT;
    }


}
