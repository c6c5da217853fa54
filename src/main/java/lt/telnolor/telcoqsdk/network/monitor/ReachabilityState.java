/*
 * Connectivity classes returned by NetworkMonitor.getReachability, each carrying a fixed code from
 * 0 to 5.
 */
package lt.telnolor.telcoqsdk.network.monitor;

public enum ReachabilityState {
    NotReachable(0),
    ReachableViaWiFiNetwork(1),
    ReachableViaOtherConnection(2),
    ReachableViaMobile2G(3),
    ReachableViaMobile3G(4),
    ReachableViaMobile4G(5);

    int code;

    ReachabilityState(int code) {
        this.code = code;
    }
}
