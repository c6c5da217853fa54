/*
 * Coordinates active speed tests and, in mode 1, passive connectivity monitoring, sending both
 * kinds of result to one ScanListener. In mode 1 the constructor ties ConnectivityMonitor to the
 * uid of a stored passive package, registers for connectivity changes and keeps a
 * DataSessionManager session in line with the DataPolicy. Speed test callbacks move from the
 * download result to a ping test and end in onTestComplete, which stamps the session id into the
 * report. release() undoes the mode 1 registrations and cancels any running test.
 */
package lt.telnolor.telcoqsdk.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import java.util.List;

import lt.telnolor.telcoqsdk.SpeedTestController;
import lt.telnolor.telcoqsdk.connectivity.ConnectivityMonitor;
import lt.telnolor.telcoqsdk.connectivity.DataSessionManager;
import lt.telnolor.telcoqsdk.connectivity.ScanSchedule;
import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.signal.SilentLogger;
import lt.telnolor.telcoqsdk.storage.SettingsStore;

/**
 * Controller running speed tests and passive connectivity scans.
 */
public class ScanController implements SpeedTestController.SpeedTestListener, ConnectivityMonitor.ConnectivityListener {
    private static final String TAG = ScanController.class.getSimpleName();
    private boolean active;
    /**
     * Copied into the server field of every reported scan; ScanUploader omits that parameter while
     * it is 0.
     */
    private int sessionId;
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private ScanListener listener;
    private final Context context;
    private final int mode;
    private SpeedTestController speedTest;
    private final DataPolicy dataPolicy;

    /**
     * Checks if speed test access is allowed
     * Located in separate interface to prevent infinite initialization loop in constructor
     */
    public interface DataPolicy {
        /**
         * Checks if speed test is allowed
         * @return true is allowed otherwise - false
         */
        boolean isDataAllowed();
    }

    /**
     * ScanController constructor
     *
     * @param listener SDK public interface listener
     */
    public ScanController(ScanListener listener, Context context, int mode, DataPolicy dataAccessPolicy) {
        this.listener = listener;
        this.context = context;
        this.mode = mode;
        this.dataPolicy = dataAccessPolicy;
        // Mode 1 sets up passive monitoring; any other mode only gets the speed test controller
        // created below.
        if (mode == 1) {
            bindPassivePackage();
            this.context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // The session starts only when the policy allows it and none is already active, so an
            // existing shared session is left running.
            if (dataAccessPolicy.isDataAllowed() && !DataSessionManager.getInstance().isActive()) {
                DataSessionManager.getInstance().start();
            }
            ConnectivityMonitor.getInstance().addListener(this);
            ConnectivityMonitor.getInstance().setInterval(ScanSchedule.Interval.ONE_MINUTE);
            // These settings apply to the shared singleton, so every other user of
            // ConnectivityMonitor sees Wi-Fi and cell scanning turned off.
            ConnectivityMonitor.getInstance().setWifiScanEnabled(false);
            ConnectivityMonitor.getInstance().setCellScanEnabled(false);
        }
        speedTest = new SpeedTestController(this.context);
        speedTest.setListener(this);
    }

    private void attachPassivePackage(String packageName) {
        // Returns -1 when no installed application matches, and in that case the monitor keeps
        // whatever target it had.
        int uid = findUidByProcessName(packageName);
        if (uid != -1) {
            SilentLogger.verbose(TAG, packageName + " found:" + uid);
            ConnectivityMonitor.getInstance().reset();
            ConnectivityMonitor.getInstance().setTargetUid(uid);
        } else {
            SilentLogger.debug(TAG, "Cannot get " + packageName + " uui");
        }
    }

    private int findUidByProcessName(String packageName) {
        PackageManager pm = context.getPackageManager();
        // Compares against processName, which by default equals the package name; the first
        // matching application wins.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.processName.equals(packageName)) {
                return packageInfo.uid;
            }
        }
        return -1;
    }

    /**
     * Method used to return passive package name in case of passive mode usage.
     */
    private String getPassivePackage() {
        return SettingsStore.getInstance(context).getPassivePackageName();
    }

    /**
     * Attach passive scan manager to specific process
     */
    private void bindPassivePackage() {
        String packageName = getPassivePackage();
        // Without a stored name the monitor stays unbound, and only an error is logged.
        if (packageName != null) {
            attachPassivePackage(packageName);
        } else {
            SilentLogger.error(TAG, "passive package name is not set");
        }
    }

    /**
     * On speed test finished handler
     */
    @Override
    public void onTestAborted() {
        listener.onLocationUnavailable();
    }

    /**
     * On download speed handler
     */
    @Override
    public synchronized void onDownloadSpeed(double downloadSpeed) {
        // a gated listener decides whether the test may continue
        if (!(listener instanceof GatedScanListener) || ((GatedScanListener) listener).allowSpeedTest(true)) {
            // Reached for every listener that is not a GatedScanListener. A gated listener is
            // asked with isNoUploadSpeed set to true, and if it answers false the speed is not
            // stored and no ping test starts.
            speedTest.setDownloadSpeed(downloadSpeed);
            speedTest.startPingTest();
        }
        // The passive package is bound again after every download measurement, whether or not the
        // test continues.
        bindPassivePackage();
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Set speed test server address
     * @param url Speed test server address
     */
    public void setSpeedTestServer(String url) {
        speedTest.setTestUrl(url);
    }

    /**
     * Speed test result handler
     * @param report Speed test result
     */
    @Override
    public synchronized void onTestComplete(ScanEntity report) {
        // A null report takes the same path as an aborted test.
        if (report == null) {
            listener.onLocationUnavailable();
        } else {
            // The id set through setSessionId becomes the scan's server value.
            report.setServer(sessionId);
            listener.onScanResult(report, ScanTrigger.SCAN);
        }
    }

    /**
     * Speed test network error handler: the partial result is reported as the test result
     * @param report Speed test result measured before the error
     */
    @Override
    public void onTestError(ScanEntity report) {
        // Not synchronized itself; the delegated onTestComplete takes the lock.
        onTestComplete(report);
    }

    /**
     * Starts speed test
     */
    public void startScanning() {
        active = true;
        // Must not be called after release(), because release sets speedTest to null.
        speedTest.startSpeedTest();
    }

    /**
     * Set speed test upload server address
     */
    public void setUploadServer(String url) {
        speedTest.setUploadUrl(url);
    }

    /**
     * Connectivity scan result
     * @param report Connectivity scan result
     */
    @Override
    public void onConnectivityScan(ScanEntity report) {
        if (report == null) {
            listener.onLocationUnavailable();
        } else {
            // mark upload and download speeds as not measured
            report.setDownloadSpeed(-1);
            report.setUploadSpeed(-1);
            // Stamped the same way as speed test results, so passive and active scans share the
            // session id in the server field.
            report.setServer(sessionId);
            listener.onScanResult(report, ScanTrigger.SCAN);
        }
    }

    /**
     * Reports a scan prepared by the caller as the scan result
     * @param report Scan with speeds marked as not measured
     */
    public void processScan(ScanEntity report) {
        // The caller's speed values are replaced with -1 by onConnectivityScan.
        onConnectivityScan(report);
    }

    /**
     * Stop scanning process
     */
    public void stopScanning() {
        active = false;
        // The null check lets this run after release(); the passive package is bound again in
        // every mode.
        if (speedTest != null && speedTest.isTestRunning()) {
            speedTest.cancelTest();
        }
        bindPassivePackage();
    }

    /**
     * Destroy scan controller
     */
    public void release() {
        SilentLogger.verbose(TAG, "destroy");
        active = false;
        if (mode == 1) {
            ConnectivityMonitor.getInstance().removeListener(this);
            if (DataSessionManager.getInstance().isActive()) {
                DataSessionManager.getInstance().stop();
            }
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // for example when release() runs twice. That exception is caught and printed.
                context.unregisterReceiver(connectivityReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (speedTest != null && speedTest.isTestRunning()) {
            speedTest.cancelTest();
        }
        // After this, tests must not be started or configured again, since those calls use
        // speedTest without a null check.
        speedTest = null;
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only in mode 1, so this check always passes when it runs.
            if (mode != 2) {
                boolean allowDataSession = dataPolicy.isDataAllowed();
                // The two checks move the shared session toward the policy: start it when allowed
                // and idle, stop it when active and no longer allowed. A session that already
                // matches the policy is left alone.
                if (!DataSessionManager.getInstance().isActive() && allowDataSession) {
                    DataSessionManager.getInstance().start();
                }
                if (DataSessionManager.getInstance().isActive() && !allowDataSession) {
                    DataSessionManager.getInstance().stop();
                }
            }
        }
    }

}
