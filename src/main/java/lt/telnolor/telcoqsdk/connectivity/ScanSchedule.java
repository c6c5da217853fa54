/*
 * Holds only the Interval enum; the class itself cannot be instantiated.
 */
package lt.telnolor.telcoqsdk.connectivity;

/**
 * Schedule of the connectivity monitor's samples.
 */
public final class ScanSchedule {

    public enum Interval {
        /**
         * Sixty seconds in milliseconds, which is ConnectivityMonitor's default interval.
         */
        ONE_MINUTE(60 * 1000L);

        private final long millis;

        Interval(long millis) {
            this.millis = millis;
        }

        public long getMillis() {
            return millis;
        }
    }

    private ScanSchedule() {
    }
}
