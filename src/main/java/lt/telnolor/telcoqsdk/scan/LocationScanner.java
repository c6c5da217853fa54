/*
 * Uses the shared LocationProvider to deliver a position to a ScanListener. start() registers this
 * object and connects. Each location update becomes a ScanEntity carrying only latitude and
 * longitude as strings, or a call to onLocationUnavailable when the update is null. Callers use
 * stop() to unregister and disconnect.
 */
package lt.telnolor.telcoqsdk.scan;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationListener;

import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.location.LocationProvider;

public class LocationScanner implements LocationListener {
    private boolean running;
    private LocationProvider locationProvider;

    private ScanListener listener;
    private Context context;

    /**
     * Constructs new location scanner
     *
     * @param listener Enclosing class listener
     */
    public LocationScanner(ScanListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Start location scan
     */
    public void start() {
        running = true;
        locationProvider = LocationProvider.getInstance(context);
        locationProvider.addListener(this);
        locationProvider.connect();
    }

    /**
     * Stop location scan in case location request no more needed or location scanning expired
     *
     */
    public void stop() {
        running = false;
        // stop() may be called before start(), since only start() sets the provider reference.
        if (locationProvider != null) {
            locationProvider.removeListener(this);
            locationProvider.disconnect();
        }
    }

    /**
     * Close all services used by location provider
     */
    public void close() {
        stop();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            listener.onLocationUnavailable();
        } else {
            // The provider is disconnected on the first fix, but this listener stays registered
            // until stop() removes it.
            locationProvider.disconnect();
            ScanEntity scan = new ScanEntity();
            scan.setLatitude(String.valueOf(location.getLatitude()));
            scan.setLongitude(String.valueOf(location.getLongitude()));
            listener.onScanResult(scan, ScanTrigger.LOCATION);
        }
    }
}
