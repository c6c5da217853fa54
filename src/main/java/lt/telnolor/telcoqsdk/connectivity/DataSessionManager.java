/*
 * Holds one volatile flag that start sets and stop clears, read by ConnectivityMonitor on every
 * sample. Calls are not counted, so a single stop ends the session however many starts came before
 * it.
 */
package lt.telnolor.telcoqsdk.connectivity;

/**
 * Process-wide data session: the time in which the passive scan may use the device's data
 * connection. ScanController starts it while the device is connected and stops it when not;
 * ConnectivityMonitor measures traffic only inside a session.
 */
public final class DataSessionManager {

    private static DataSessionManager instance;

    /**
     * volatile, so the main-thread sampler sees a change made on another thread.
     */
    private volatile boolean active;

    private DataSessionManager() {
    }

    public static synchronized DataSessionManager getInstance() {
        if (instance == null) {
            instance = new DataSessionManager();
        }
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    public void start() {
        active = true;
    }

    public void stop() {
        active = false;
    }
}
