/*
 * Replaces TrafficStats.getUidRxBytes with a lookup in a static map that tests fill per uid.
 */
package lt.telnolor.telcoqsdk;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** TrafficStats with per-app received bytes that a test sets (Robolectric's answers UNSUPPORTED). */
@Implements(TrafficStats.class)
public class ShadowUidTraffic extends ShadowTrafficStats {
    static final Map<Integer, Long> RX_BYTES = new ConcurrentHashMap<>();

    @Implementation
    protected static long getUidRxBytes(int uid) {
        Long bytes = RX_BYTES.get(uid);
        // A uid with no entry in the map gets TrafficStats.UNSUPPORTED.
        return bytes != null ? bytes : TrafficStats.UNSUPPORTED;
    }
}
