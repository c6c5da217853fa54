/*
 * Gathers cell and Wi-Fi measurements into one mutable ScanEntity and hands it to a ScanCallback
 * after each update. start registers the NetworkMonitor's CellSignalListener for signal strengths,
 * plus cell location when enabled, with this object as its callback; when Wi-Fi is enabled it also
 * registers a receiver for RSSI-change broadcasts, and stop undoes both. Signal, cell-location and
 * RSSI events all write into the same entity, so each notification carries every value set since
 * the last resetEntity. resetEntity must run before events arrive, because the handlers write into
 * entity without creating it.
 */
package lt.telnolor.telcoqsdk.network.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.signal.AppLogger;
import lt.telnolor.telcoqsdk.signal.CellSignalListener;

public final class WifiCellScanner implements
        CellSignalListener.CellSignalCallback {

    private static final String tag = WifiCellScanner.class
            .getSimpleName();

    /**
     * The platform marker for an unknown GSM cid; the same -1 is used here to skip unknown LAC and
     * PSC values.
     */
    private static final int UNKNOWN_CID = -1;

    /**
     * Receives the scanner's current entity instance itself, not a copy.
     */
    public interface ScanCallback {
        public void onScanComplete(ScanEntity scanEntity);
    }

    private final NetworkMonitor networkMonitor;
    private final Context context;

    /**
     * On each RSSI change, fills in the connected access point's details from the cached scan
     * result with the same BSSID, then notifies. The notification is sent even when Wi-Fi is off
     * or no result matches, carrying only the earlier values.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager _wifiManager = (WifiManager) WifiCellScanner.this.context.getSystemService(Context.WIFI_SERVICE);

            if (_wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                List<ScanResult> scanResults = _wifiManager.getScanResults();

                for (ScanResult result : scanResults) {
                    if (result.BSSID.equals(_wifiManager.getConnectionInfo()
                            .getBSSID())) {
                        // Capabilities and frequency come from the matching scan result; signal
                        // level, BSSID, MAC and link speed come from the live connection info.
                        String capabilities = result.capabilities;
                        int freq = result.frequency;
                        int wdbm = _wifiManager.getConnectionInfo().getRssi();
                        String bssid = _wifiManager.getConnectionInfo().getBSSID();
                        String macAddr = _wifiManager.getConnectionInfo()
                                .getMacAddress();
                        int linkSpeed = _wifiManager.getConnectionInfo()
                                .getLinkSpeed();

                        entity.setWifiDbm(wdbm);
                        entity.setWifiCapabilities(capabilities);
                        entity.setWifiMac(macAddr);
                        entity.setWifiBssid(bssid);
                        entity.setWifiLinkSpeed(linkSpeed);
                        entity.setWifiFrequency(freq);

                    }
                }
            }

            notifyListener();

        }
    };

    /**
     * Created only by resetEntity and overwritten field by field by each handler.
     */
    private ScanEntity entity;
    /**
     * Set through setListener; notifications are skipped while it is null.
     */
    private ScanCallback listener;
    /**
     * Fixed at construction: whether start registers the RSSI receiver, and whether cell location
     * is requested.
     */
    private final boolean wifiEnabled;
    private final boolean useCellLocation;

    public WifiCellScanner(Context context, boolean useWifi, boolean useCellLocation) {
        this.context = context;
        this.networkMonitor = new NetworkMonitor(context);
        this.wifiEnabled = useWifi;
        this.useCellLocation = useCellLocation;
    }

    /**
     * RSSI_CHANGED_ACTION fires on signal changes, so the receiver reuses the scan results the
     * system last cached rather than starting a scan.
     */
    private void registerScanReceiver(Context context) {
        context.registerReceiver(scanReceiver, new IntentFilter(
                WifiManager.RSSI_CHANGED_ACTION));
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onScanComplete(entity);
        }
    }

    /**
     * Copies the dBm (stored as a string) and the ASU level from the first WCDMA cell; nothing
     * changes when none is reported.
     */
    private void collectWcdmaInfo() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        // CellSignalStrengthWcdma is available from API 18 (JELLY BEAN MR2)
        if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            CellInfoWcdma wcdmaInfo = this.networkMonitor.getWcdmaCellInfo();
            if (wcdmaInfo != null) {
                CellSignalStrengthWcdma wcdmaStrength;
                wcdmaStrength = wcdmaInfo.getCellSignalStrength();
                entity.setWcdmaDbm(String.valueOf(wcdmaStrength.getDbm()));
                entity.setWcdmaSignalStrength(wcdmaStrength.getAsuLevel());
            }
        }
    }

    /**
     * Derives the eNB id from the first LTE cell's identity, so ci 0x1234567 gives 74565; this
     * overwrites any value onCellLocation stored.
     */
    private void collectLteInfo() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        // check if the current api level is 4.2 (JELLY BEAN MR1 = 17) or the
        // newer then execute the code
        if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            CellInfoLte lteInfo = this.networkMonitor.getLteCellInfo();
            if (lteInfo != null) {
                CellIdentityLte identity = lteInfo.getCellIdentity();
                int toCellIdBits = NetworkMonitor.toCellIdBits(
                        identity.getCi());
                entity.setEnbi(toCellIdBits);
            }
        }
    }

    /**
     * Exceptions are swallowed so stop completes even when the receiver is not registered, in
     * which case unregisterReceiver throws.
     */
    private void unregisterScanReceiver() {
        try {
            context.unregisterReceiver(scanReceiver);
        } catch (Exception e) {    }
    }

    /**
     * Starts a fresh measurement set; the callback receives the new object from the next
     * notification on.
     */
    public void resetEntity() {
        entity = new ScanEntity();
    }

    @Override
    public void onCellLocation(CellLocation cellLocation) {
        // Only GSM-style locations are handled; any other CellLocation leaves the entity untouched
        // and sends no notification.
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
            if (gsmLocation.getCid() != UNKNOWN_CID) {
                entity.setCid(gsmLocation.getCid());
                String networkSubtype = networkMonitor.getNetworkSubtype();
                // On LTE the cid is treated as a 28-bit cell identity, so its upper 20 bits are
                // stored as the eNB id.
                if (networkSubtype.equalsIgnoreCase("LTE")) {
                    int toCellIdBits = NetworkMonitor.toCellIdBits(gsmLocation.getCid());
                    entity.setEnbi(toCellIdBits);
                }
            }

            if (gsmLocation.getLac() != UNKNOWN_CID) {
                entity.setLac(gsmLocation.getLac());
            }

            if (gsmLocation.getPsc() != UNKNOWN_CID) {
                entity.setPsc(gsmLocation.getPsc());
            }

            // Notifies only once the entity holds a non-zero cid and lac, which may have been set
            // by this event or an earlier one.
            if (entity.getCid() != 0 && entity.getLac() != 0) {

                notifyListener();
            }
        }
    }

    @Override
    public void onSignalStrength(SignalStrength signalStrength) {
        AppLogger.getInstance().log(tag, signalStrength.toString());
        // Stores the raw GSM RSSI, and its dBm value when known; bit error rates of -1 and 99
        // count as unknown and are skipped.
        if (signalStrength.isGsm()) {

            entity.setGsmSignalStrength(signalStrength.getGsmSignalStrength());

            int dbm = NetworkMonitor.gsmSignalToDbm(signalStrength.getGsmSignalStrength());
            if (dbm != NetworkMonitor.UNKNOWN_DBM) {
                entity.setGsmDbm(String.valueOf(dbm));
            }

            if (signalStrength.getGsmBitErrorRate() != -1
                    && signalStrength.getGsmBitErrorRate() != NetworkMonitor.GSM_UNKNOWN_BER) {
                entity.setGsmBitErrorRate(signalStrength.getGsmBitErrorRate());
            }
        }

        // The try wraps the whole loop, so an exception from one getter skips the rest of them,
        // while the WCDMA and LTE collection below still runs.
        try {
            // LTE getters are not public API, so they are looked up by name
            Class clazz = SignalStrength.class;
            // Matches public methods by name only and invokes each match with no arguments, in the
            // order reflection lists them.
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals("getLteSignalStrength")
                        || method.getName().equals("getLteRsrp")
                        || method.getName().equals("getLteRsrq")
                        || method.getName().equals("getLteRssnr")
                        || method.getName().equals("getLteCqi")) {

                    if (method.getName().equals("getLteSignalStrength")) {
                        entity.setLteSignalStrength((Integer) method
                                .invoke(signalStrength));
                    } else if (method.getName().equals("getLteRsrp")) {
                        entity.setLteRsrp(((Integer) method
                                .invoke(signalStrength)).intValue());
                    } else if (method.getName().equals("getLteRsrq")) {
                        entity.setLteRsrq(((Integer) method
                                .invoke(signalStrength)).intValue());
                    } else if (method.getName().equals("getLteRssnr")) {
                        entity.setLteRssnr(((Integer) method
                                .invoke(signalStrength)).intValue());
                    } else if (method.getName().equals("getLteCqi")) {
                        entity.setLteCqi(((Integer) method
                                .invoke(signalStrength)).intValue());
                    }

                }
            }

        } catch (SecurityException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Cell-info values are refreshed on every signal event, and then a single notification
        // covers everything this event updated.
        collectWcdmaInfo();
        collectLteInfo();

        notifyListener();
    }

    public void setListener(ScanCallback listener) {
        this.listener = listener;
    }


    /**
     * Signal strengths are always requested and cell location only when enabled. setListener runs
     * after listening starts, and any event CellSignalListener receives before that is dropped by
     * its null check.
     */
    public void start() {
        int listenerOptions = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
        if (useCellLocation) {
            listenerOptions |= PhoneStateListener.LISTEN_CELL_LOCATION;
        }
        networkMonitor.startListening(listenerOptions);
        networkMonitor.getPhoneListener().setListener(this);
        if (wifiEnabled) {
            this.registerScanReceiver(context);
        }
    }

    /**
     * Unregisters the phone listener, and the RSSI receiver too when start registered it.
     */
    public void stop() {
        networkMonitor.stopListening();
        if (wifiEnabled)
            this.unregisterScanReceiver();
    }

}
