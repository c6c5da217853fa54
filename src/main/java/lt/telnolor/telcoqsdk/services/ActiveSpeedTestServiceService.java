/*
 * Runs one on-demand scan session and then stops itself. onStartCommand reads the API key, builds
 * a ScanSettingsFetcher and, when the intent asks for a start and checkPreconditions passes,
 * startScan marks the session started, schedules the inherited 45-second timeoutTask and fetches
 * settings. onSettingsResult either starts the location, speed-test and signal scanners, or hands
 * over to PassiveSpeedTestService and stops. The scanners report back through onScanResult, which
 * sets the shared done flags and merges each result into currentScan. The timeout then saves and
 * syncs the scan if it is complete, and stopAll ends the service.
 */
package lt.telnolor.telcoqsdk.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import lt.telnolor.telcoqsdk.ScanSettingsFetcher;
import lt.telnolor.telcoqsdk.scan.ScanController;
import lt.telnolor.telcoqsdk.scan.LocationScanner;
import lt.telnolor.telcoqsdk.scan.ScanListener;
import lt.telnolor.telcoqsdk.scan.ScanTrigger;
import lt.telnolor.telcoqsdk.scan.SignalScanner;
import lt.telnolor.telcoqsdk.entity.NetworkParams;
import lt.telnolor.telcoqsdk.entity.ScanConfig;
import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.signal.ApiKeyReader;
import lt.telnolor.telcoqsdk.signal.AppLogger;
import lt.telnolor.telcoqsdk.signal.CompatUtils;
import lt.telnolor.telcoqsdk.signal.SilentLogger;

public final class ActiveSpeedTestServiceService extends BaseSpeedTestService implements ScanListener, ScanSettingsFetcher.SettingsCallback {


    private static final String tag = ActiveSpeedTestServiceService.class.getSimpleName();

    /**
     * Rebuilt on every start command that has extras, so it is set before startScan calls start on
     * it.
     */
    private ScanSettingsFetcher session;


    /**
     * Returns true only when the secure setting reads exactly "1"; a missing setting or any other
     * value counts as off.
     */
    public static boolean isMockLocationEnabled(Context context) {
        // the mock location setting is only checked on API 21 and lower
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        String settingName;
        boolean isMockLocationOn = false;
        settingName = Settings.Secure.ALLOW_MOCK_LOCATION;
        if ("1".equals(Settings.Secure.getString(context.getContentResolver(), settingName)))
            isMockLocationOn = true;
        return isMockLocationOn;
    }

    /**
     * Starts new scan session
     */
    private void startScan() {
        // A second start request while a session runs is only logged, so timeouts and scanners are
        // never doubled.
        if (started) {
            SilentLogger.error(tag, "can not start, already running");
            return;
        }
        started = true;
        // 45000 ms is 45 seconds; timeoutTask decides success or abort at that point, even if
        // every result arrived earlier.
        handler.postDelayed(timeoutTask, 45000);
        session.start();
    }

    /**
     * Checks if there are no errors
     *
     * @return true if all good
     */
    private boolean checkPreconditions() {
        // The value comes from isMobileNetwork, so roaming while not on a mobile network still
        // passes the check below.
        boolean connected = isNetworkConnected();
        boolean roaming = isRoaming();
        boolean mock = isMockLocationEnabled(this);
        // The mock-location check runs first, so it rejects the session whatever the network
        // state.
        if (mock) {
            AppLogger.getInstance().log(tag, "Error, mock settings enabled");
            return false;
        }
        if (roaming && connected) {
            AppLogger.getInstance().log(tag, "Roaming and connected via mobile");
            return false;
        }
        return true;
    }

    /**
     * Both helpers address PassiveSpeedTestService with an explicit intent, so either can be
     * called without knowing whether it is running.
     */
    private void startPassiveService() {
        Intent i = new Intent(this, PassiveSpeedTestService.class);
        startService(i);
    }

    private void stopPassiveService() {
        Intent i = new Intent(this, PassiveSpeedTestService.class);
        stopService(i);
    }

    @Override
    public void onLocationUnavailable() {
        // Without location the session cannot complete, so it ends at once instead of waiting for
        // the timeout.
        stopAll();
    }

    @Override
    protected void saveScan(ScanEntity scan) {
        // Stamps type 2 before the base class stores the scan; the passive service stamps 1.
        scan.setScanType(2);
        super.saveScan(scan);
    }

    @Override
    public synchronized void onScanResult(ScanEntity scan, ScanTrigger mode) {

        // Each trigger sets one flag, and a repeated trigger just merges again. The timeout only
        // checks the SCAN and LOCATION flags, so the SIGNAL flag alone never decides success.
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

        // Merges into the scan that stopAll replaces, so results from an ended session do not
        // carry over.
        currentScan.merge(scan);

    }


    @Override
    public void onSettingsResult(ScanConfig settings, String error) {
        // Four outcomes: null settings stop; disabled scans stop this service and the passive one;
        // type 2 runs the active scan here; any other type hands over to passive scanning.
        if (settings != null) {
            if (settings.isEnabled()) {
                if (settings.getScanType() == 2) {
                    stopPassiveService();
                    SilentLogger.verbose(tag, "download url" + settings.getDownloadUrl());
                    SilentLogger.verbose(tag, "upload url" + settings.getUploadUrl());

                    testRunner.setSpeedTestServer(settings.getDownloadUrl());

                    testRunner.setUploadServer(settings.getUploadUrl());

                    testRunner.setSessionId(settings.getServerId());

                    // All three scanners start only with a connection; telephony network
                    // parameters are then copied into currentScan through fillMissing.
                    if (networkChecker.isConnected()) {
                        locationScanner.start();
                        testRunner.startScanning();
                        signalScanner.start();
                        NetworkParams.fromTelephony(networkChecker).fillMissing(currentScan);
                    } else {
                        AppLogger.getInstance().log(tag, "no internet connection, stopping");
                        stopAll();
                    }
                } else {
                    AppLogger.getInstance().log(tag, "starting passive");
                    // Order matters: passive scanning starts and stored scans are synced before
                    // stopAll, which also stops this service.
                    startPassiveService();
                    startSync();
                    stopAll();
                }
            } else {
                AppLogger.getInstance().log(tag, "scans disabled, stopping");
                stopPassiveService();
                stopAll();
            }
        } else {
            AppLogger.getInstance().log(tag, "settings error(" + error + "), stopping");
            stopAll();
        }
    }


    public boolean isNetworkConnected() {
        return this.signalScanner.getDeviceInfo().isMobileNetwork();
    }


    /**
     * Read from the signal scanner's device info, which onCreate creates; unsupported devices
     * never reach this.
     */
    public boolean isRoaming() {
        return signalScanner.getDeviceInfo().isRoaming();
    }


    @Override
    protected void stopAll() {
        super.stopAll();
        // Makes every stop path in this service also end the service, unlike the base method.
        stopSelf();
    }


    @Override
    public void onCreate() {
        // On unsupported devices super.onCreate is skipped and every scanner stays null;
        // onStartCommand checks support again, so nothing uses them.
        if (!CompatUtils.isSupported(this)) {
            stopSelf();
        } else {
            SilentLogger.verbose(tag, "onCreate");
            super.onCreate();
            signalScanner = new SignalScanner(this, this);
            // The 2 passed here matches the scan type this service stamps in saveScan.
            testRunner = new ScanController(this, this, 2, connectionCheck);
            locationScanner = new LocationScanner(this, this);
        }
    }

    @Override
    public void onDestroy() {
        SilentLogger.verbose(tag, "onDestroy");
        destroyAll();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SilentLogger.verbose(tag, "Received start id " + startId + ": " + intent);
        // Intents with no extras, including a null intent, are ignored; START_NOT_STICKY stops the
        // system from restarting the service after it is killed.
        if (intent != null && intent.getExtras() != null) {
            if (CompatUtils.isSupported(this)) {
                final String key;
                key = ApiKeyReader.getApiKey(this);
                if (key != null) {
                    // When no key is found, apiKey keeps its previous value, null at first, and
                    // the fetcher is still built with it.
                    apiKey = key;
                } else {
                    SilentLogger.error(tag, "no api key");
                }
                session = new ScanSettingsFetcher(this, httpClient, apiKey, this);

                // The start flag defaults to false, so an intent without "startScanKey" only logs
                // the failure.
                final boolean isStart = intent.getBooleanExtra("startScanKey", false);

                if ((isStart) && (checkPreconditions())) {
                    startScan();
                }
                else {
                    SilentLogger.verbose(tag, "start failed: " + isStart);
                }
            }
        }

        return START_NOT_STICKY;
    }

}
