/*
 * Runs a Wi-Fi and cell signal scan through WifiCellScanner and forwards each completed ScanEntity
 * to the listener, tagged SIGNAL. start() resets the scanner's entity and attaches this object
 * before starting. stop() detaches it, and release() also drops the scanner and the
 * NetworkMonitor.
 */
package lt.telnolor.telcoqsdk.scan;

import android.content.Context;

import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.signal.SilentLogger;
import lt.telnolor.telcoqsdk.network.monitor.NetworkMonitor;
import lt.telnolor.telcoqsdk.network.monitor.WifiCellScanner;

public class SignalScanner implements WifiCellScanner.ScanCallback {
    private final static String TAG = SignalScanner.class.getSimpleName();
    private boolean running;
    private NetworkMonitor deviceInfo;
    private WifiCellScanner signalMonitor;
    private ScanListener listener;


    /**
     * Constructs new signal scanner
     *
     * @param listener Enclosing class listener
     */
    public SignalScanner(ScanListener listener, Context context) {
        this.listener = listener;
        deviceInfo = new NetworkMonitor(context);
        signalMonitor = new WifiCellScanner(context, true, true);
    }

    /**
     * Start signal strength scan
     */
    public void start() {
        running = true;
        signalMonitor.resetEntity();
        signalMonitor.setListener(this);
        signalMonitor.start();
    }

    @Override
    public void onScanComplete(ScanEntity cellScan) {
        listener.onScanResult(cellScan, ScanTrigger.SIGNAL);
    }

    /**
     * Stop signal scanner
     */
    public void stop() {
        SilentLogger.verbose(TAG, "signal stop");


        // The running flag means repeated stop() calls, or stop() before start(), leave the
        // monitor untouched.
        if (signalMonitor != null && running) {
            signalMonitor.stop();
            signalMonitor.setListener(null);
        }
        running = false;
    }

    /**
     * Release signal scanner resources
     */
    public void release() {
        stop();
        deviceInfo = null;
        // After release, start() can no longer be used because signalMonitor is null, and
        // getDeviceInfo returns null.
        signalMonitor = null;
    }

    /**
     * Returns network monitor instance
     */
    public NetworkMonitor getDeviceInfo() {
        return deviceInfo;
    }
}
