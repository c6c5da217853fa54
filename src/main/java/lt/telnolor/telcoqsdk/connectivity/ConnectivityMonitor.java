/*
 * Samples the received byte count of one UID on the main looper and turns the growth between two
 * samples into a rate that it pushes to the listeners. The listeners drive the lifecycle: adding
 * the first one posts the repeating sample task, and removing the last one cancels it and drops
 * the baseline. setTargetUid, reset and a lapsed data session all clear lastRxBytes. After that,
 * the next sample only stores a new baseline, so a rate needs two good samples in a row.
 */
package lt.telnolor.telcoqsdk.connectivity;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.signal.AppLogger;

/**
 * Process-wide monitor of the traffic that one app (its UID) receives, the passive speed measure.
 * While it has listeners it samples TrafficStats on the main thread once per interval. When the
 * target UID received data between two samples taken in the same data session
 * (DataSessionManager), the rate goes to every listener through onDownloadSpeed, in the unit of the
 * active speed test (bits per second / 1024).
 * The Wi-Fi and cell scans switched by setWifiScanEnabled/setCellScanEnabled are not run here:
 * the monitor is given no Context and its one user turns both off, so it reports speeds only.
 */
public final class ConnectivityMonitor {

    private static final String TAG = ConnectivityMonitor.class.getSimpleName();

    public interface ConnectivityListener {
        /**
         * @param downloadSpeed received rate of the target UID, bits per second / 1024
         */
        void onDownloadSpeed(double downloadSpeed);

        void onConnectivityScan(ScanEntity report);
    }

    /**
     * Created lazily under the class lock and never cleared, so the target and baseline outlive
     * any single user of the monitor.
     */
    private static ConnectivityMonitor instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConnectivityListener> listeners = new CopyOnWriteArrayList<>();
    private ScanSchedule.Interval interval = ScanSchedule.Interval.ONE_MINUTE;
    private int targetUid = -1;
    /**
     * -1 means there is no baseline: the next successful sample stores its count and reports
     * nothing.
     */
    private long lastRxBytes = -1;
    /**
     * The elapsedRealtime of the baseline sample; it only has meaning while lastRxBytes is not
     * negative.
     */
    private long lastSampleTime;

    private final Runnable sampleTask = new Runnable() {
        @Override
        public void run() {
            sample();
            // Rescheduled after each sample, so every run reads interval anew; removeCallbacks in
            // removeListener breaks this chain.
            handler.postDelayed(this, interval.getMillis());
        }
    };

    private ConnectivityMonitor() {
    }

    public static synchronized ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectivityMonitor();
        }
        return instance;
    }

    /**
     * The first listener starts the sampling, with a first sample at once.
     */
    public synchronized void addListener(ConnectivityListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // The size is 1 only when the list was empty, so the task is posted once; a duplicate add
        // already returned above.
        if (listeners.size() == 1) {
            handler.post(sampleTask);
        }
    }

    /**
     * Removing the last listener stops the sampling.
     */
    public synchronized void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            handler.removeCallbacks(sampleTask);
            // A later first listener then starts from no baseline instead of comparing against a
            // stale count.
            lastRxBytes = -1;
        }
    }

    /**
     * Takes effect from the next sample.
     */
    public synchronized void setInterval(ScanSchedule.Interval interval) {
        this.interval = interval;
    }

    /**
     * No scan runs here (see the class comment), so there is nothing to switch.
     */
    public void setWifiScanEnabled(boolean enabled) {
    }

    public void setCellScanEnabled(boolean enabled) {
    }

    /**
     * Forgets the target UID and the last sample.
     */
    public synchronized void reset() {
        targetUid = -1;
        lastRxBytes = -1;
    }

    public synchronized void setTargetUid(int uid) {
        // Setting the same UID again keeps the baseline, so no sample is lost.
        if (uid != targetUid) {
            lastRxBytes = -1;
        }
        targetUid = uid;
    }

    private void sample() {
        double speed;
        synchronized (this) {
            // Outside a session, or with no target, the baseline is dropped, so the first sample
            // after a session resumes only stores a baseline.
            if (targetUid == -1 || !DataSessionManager.getInstance().isActive()) {
                lastRxBytes = -1;
                return;
            }
            long rxBytes = TrafficStats.getUidRxBytes(targetUid);
            long now = SystemClock.elapsedRealtime();
            if (rxBytes == TrafficStats.UNSUPPORTED) {
                AppLogger.getInstance().log(TAG, "traffic of uid " + targetUid + " not available");
                lastRxBytes = -1;
                return;
            }
            long previousBytes = lastRxBytes;
            long previousTime = lastSampleTime;
            lastRxBytes = rxBytes;
            lastSampleTime = now;
            // Nothing is reported with no baseline, with no new bytes (a count that fell just
            // becomes the new baseline), or when the clock did not advance, which also avoids
            // dividing by zero.
            if (previousBytes < 0 || rxBytes <= previousBytes || now <= previousTime) {
                return;
            }
            // Example: 768000 more bytes over 60000 ms gives 768000 * 8 / 1024 / 60 = 100.
            speed = (rxBytes - previousBytes) * 8.0 / 1024 / ((now - previousTime) / 1000.0);
        }
        // Listeners are called outside the lock; the copy-on-write list lets a listener add or
        // remove itself during this loop.
        AppLogger.getInstance().log(TAG, "uid " + targetUid + " download speed:" + speed);
        for (ConnectivityListener listener : listeners) {
            listener.onDownloadSpeed(speed);
        }
    }
}
