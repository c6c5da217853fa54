/*
 * Relays the platform's cell-location and signal-strength callbacks to a single CellSignalCallback
 * set through setListener; until one is set, both kinds of event are dropped. WifiCellScanner
 * installs itself as that callback.
 */
package lt.telnolor.telcoqsdk.signal;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

public final class CellSignalListener extends PhoneStateListener {

    private static final String tag = CellSignalListener.class
            .getSimpleName();

    public interface CellSignalCallback {
        public void onCellLocation(CellLocation cellLocation);
        public void onSignalStrength(SignalStrength mSignalStrength);
    }

    /**
     * Only one callback at a time: setListener replaces the previous one, and null stops
     * forwarding.
     */
    private CellSignalCallback listener;

    public void setListener(CellSignalCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
        // SilentLogger discards its arguments, so this line has no visible effect.
        SilentLogger.info(tag, "onCellLocationChanged");
        if (listener != null) {
            listener.onCellLocation(location);
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        if (listener != null) {
            listener.onSignalStrength(signalStrength);
        }
    }
}
