/*
 * Checks PassiveSpeedTestService end to end. It is reached by handover from the active service
 * when the settings ask for scan type 1. It records an offline scan when the signal is weak and
 * the ping page cannot be reached. Later it records a scan whose download speed comes from the
 * store app's received-byte count, which the test sets through ShadowUidTraffic in place of
 * TrafficStats. The ping URL property is pointed at a closed port and restored in finally.
 */
package lt.telnolor.telcoqsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import lt.telnolor.telcoqsdk.services.ActiveSpeedTestServiceService;
import lt.telnolor.telcoqsdk.services.PassiveSpeedTestService;
import stubs.server.ScanEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowUidTraffic.class)
public class PassiveScanTest extends TelcoqTestBase {

    /**
     * Any uid works, as long as the installed store package and RX_BYTES use the same one.
     */
    private static final int STORE_UID = 10077;

    @Test
    public void passiveScanRecordsOfflineThenMeasuredScansAndUploadsThem() throws Exception {
        // a phone with a SIM, at first on Wi-Fi
        onMobileNetwork();
        connectTo(ConnectivityManager.TYPE_WIFI);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.processName = store.packageName;
        store.applicationInfo.uid = STORE_UID;
        shadowOf(app.getPackageManager()).installPackage(store);
        // The starting count; the measured speed comes from how much it grows later.
        ShadowUidTraffic.RX_BYTES.put(STORE_UID, 1000000L);
        String pingUrl = pingPageAtAClosedPort();
        try {
            // the settings answer scan type 1: the active service hands over to the passive one
            ScanEndpoints.setScanSettings(1, 3600);
            runNextStartedService(ActiveSpeedTestServiceService.class);
            // Fixes continue until the active service has started another service, which is the
            // passive one taken next.
            reportLocationUntil(() -> shadowOf(app).peekNextStartedService() != null);
            PassiveSpeedTestService service = runNextStartedService(PassiveSpeedTestService.class);
            // Zero, because the handover itself uploads no scan.
            runSyncUntilSaved(0);

            // on LTE the signal drops and the ping page cannot be reached: an offline scan
            connectTo(ConnectivityManager.TYPE_MOBILE);
            idle();
            // -109 dBm is ASU (-109 + 113) / 2 = 2, the dropped signal meant above.
            reportSignal(-109);
            // Lets four seconds of main-looper time pass with the LTE connection and the weak
            // signal in place.
            advance(4);
            reportLocationUntilScanned(service);
            advance(45);
            runSyncUntilSaved(1);

            // the store app receives 7,680,000 bytes in one minute: 1000 kibibit/s
            advance(15);
            // 8,680,000 - 1,000,000 = 7,680,000 bytes, which is 61,440,000 bits. Over the 60 s
            // below that is 1,024,000 bit/s, or 1000 kibibit/s.
            ShadowUidTraffic.RX_BYTES.put(STORE_UID, 8680000L);
            advance(60);
            reportLocationUntilScanned(service);
            advance(45);
            runSyncUntilSaved(2);
        } finally {
            // Puts back the URL from the static setup so that later tests reach the local ping
            // page.
            System.setProperty("telcoq.ping.url", pingUrl);
        }
        Map<String, String> offline = ScanEndpoints.savedScans().get(0);
        assertEquals("1", offline.get("scan_type"));
        // -1 marks a speed that was not measured; the offline scan has neither speed.
        assertEquals("-1", offline.get("download_speed"));
        assertEquals("-1", offline.get("upload_speed"));
        assertEquals("LTE", offline.get("network_type"));
        assertEquals("54.6872", offline.get("latitude"));
        Map<String, String> measured = ScanEndpoints.savedScans().get(1);
        assertEquals("1", measured.get("scan_type"));
        // The 1000 worked out above; upload stays -1 in this scan too.
        assertEquals("1000", measured.get("download_speed"));
        assertEquals("-1", measured.get("upload_speed"));
        assertNotNull(measured.get("ping"));
        assertEquals("246", measured.get("mcc"));
    }

    @Test
    public void weakWcdmaCellBesideLteStrengthInDbmStartsTheOfflineCheck() throws Exception {
        onMobileNetwork();
        connectTo(ConnectivityManager.TYPE_WIFI);
        String pingUrl = pingPageAtAClosedPort();
        try {
            shadowOf(app).clearStartedServices();
            // Built directly, without the handover from the active service.
            PassiveSpeedTestService service = Robolectric.buildService(PassiveSpeedTestService.class)
                    .create().startCommand(0, 1).get();
            connectTo(ConnectivityManager.TYPE_MOBILE);
            idle();
            // the radio gives LTE's strength in dBm and lists a WCDMA cell at ASU 3 (-107 dBm)
            ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
            telephony.setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoWcdmaBuilder.newBuilder()
                    .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(-107).build()).build()));
            // The only strength in SignalStrength is LTE at -70, so the weak cell appears only in
            // the cell list.
            telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                    Collections.<CellSignalStrength>singletonList(CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).build())).build());
            advance(4);
            reportLocationUntilScanned(service);
            advance(45);
            runSyncUntilSaved(1);
        } finally {
            System.setProperty("telcoq.ping.url", pingUrl);
        }
        // -1 shows the offline check ran, even though the reported strength was good.
        assertEquals("-1", ScanEndpoints.savedScans().get(0).get("download_speed"));
    }

    /** Points the ping page at a port where nothing listens; gives back the address it had. */
    private static String pingPageAtAClosedPort() throws IOException {
        int closedPort;
        // Binding port 0 gets a free port, and try-with-resources closes the socket, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The previous value is returned so that the caller's finally block can restore it.
        String pingUrl = System.getProperty("telcoq.ping.url");
        System.setProperty("telcoq.ping.url", "http://127.0.0.1:" + closedPort + "/json/device_ping.json");
        return pingUrl;
    }
}
