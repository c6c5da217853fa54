/*
 * Runs ActiveSpeedTestServiceService as Android would and checks what reaches the server through
 * ScanEndpoints. The first test fires the scheduled alarm, feeds in GPS fixes, a GSM signal and
 * Wi-Fi data, lets the 45 s scan window pass, then checks each field of the uploaded scan. The
 * second test points telcoq.api.url at a local server that answers with HTML and expects the
 * service to stop itself. The third destroys the service mid-scan and expects no scan, no
 * follow-up service and an empty store. Properties a test changes are restored in finally, because
 * the other tests read them.
 */
package lt.telnolor.telcoqsdk;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import lt.telnolor.telcoqsdk.services.ActiveSpeedTestServiceService;
import lt.telnolor.telcoqsdk.storage.ScanFileStorage;
import stubs.server.ScanEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActiveScanTest extends TelcoqTestBase {

    @Test
    public void alarmRunsActiveScanAndServerHoldsMeasuredSpeeds() throws Exception {
        // a 96 MiB download instead of 256 MiB: read to its end in well under the 8 s limit
        ScanEndpoints.setDownloadBytes(96L << 20);
        onMobileNetwork();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // This BSSID and RSSI are what the scan reports as wifi_BSSID and wifi_dbm below.
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-60);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Collections.singletonList(new WifiScanResultBuilder()
                .setBssid("00:11:22:33:44:55").setFrequency(2437).setTimeSinceSeen(Duration.ZERO).build()));

        // init (MyApp.onCreate) set the alarm; Android fires it
        shadowOf(app).clearStartedServices();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // Runs the alarm's pending work on the main looper, which is what queues the service start
        // taken next.
        idle();
        ActiveSpeedTestServiceService service = runNextStartedService(ActiveSpeedTestServiceService.class);
        reportLocationUntilScanned(service);
        // -75 dBm is reported as ASU (-75 + 113) / 2 = 19, the gsm_signal_strength checked below.
        reportSignal(-75);
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        // Passes the 45 s scan window so that the scan completes and a SyncService is started for
        // runSyncUntilSaved.
        advance(45);

        runSyncUntilSaved(1);
        Map<String, String> scan = ScanEndpoints.savedScans().get(0);
        assertEquals("2", scan.get("scan_type"));
        assertTrue(Integer.parseInt(scan.get("download_speed")) > 0);
        assertTrue(Integer.parseInt(scan.get("upload_speed")) > 0);
        assertNotNull(scan.get("ping"));
        assertEquals("1", scan.get("server"));
        assertEquals("welnotec-local", scan.get("app"));
        assertEquals("54.6872", scan.get("latitude"));
        // LTE and mcc 246 come from onMobileNetwork, through the subtype name and operator 24601.
        assertEquals("LTE", scan.get("network_type"));
        assertEquals("246", scan.get("mcc"));
        assertEquals("19", scan.get("gsm_signal_strength"));
        assertEquals("00:11:22:33:44:55", scan.get("wifi_BSSID"));
        assertEquals("-60", scan.get("wifi_dbm"));
    }

    @Test
    public void settingsPageThatIsNotJsonStopsTheScan() throws Exception {
        // a captive portal answers every address with 200 and its own page
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Sign in to the hotel Wi-Fi</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        String apiUrl = System.getProperty("telcoq.api.url");
        System.setProperty("telcoq.api.url", "http://127.0.0.1:" + portal.getAddress().getPort() + "/api/v1/");
        try {
            onMobileNetwork();
            connectTo(ConnectivityManager.TYPE_WIFI);
            ActiveSpeedTestServiceService service = startActiveScan().get();
            // The test passes only if the service stops itself within the 30 s that
            // reportLocationUntil allows.
            reportLocationUntil(() -> shadowOf(service).isStoppedBySelf());
        } finally {
            System.setProperty("telcoq.api.url", apiUrl);
            portal.stop(0);
        }
    }

    @Test
    public void serviceDestroyedDuringSpeedTestEndsTheTestAndKeepsNoScan() throws Exception {
        onMobileNetwork();
        ServiceController<ActiveSpeedTestServiceService> controller = startActiveScan();
        ActiveSpeedTestServiceService service = controller.get();
        // the speed test starts with the signal and location scans
        reportLocationUntil(() -> flag(service, "locationDone"));

        // Android destroys the service during the speed test: the test is cancelled, its abort stops
        // what is left (the 45 s timeout too), and no scan is saved
        controller.destroy();
        // Either flag ends the wait, and the assert below tells which one it was.
        waitFor(() -> shadowOf(service).isStoppedBySelf() || flag(service, "scanDone"));
        assertFalse(flag(service, "scanDone"));
        // Moves past the point where the 45 s timeout would have fired, so that any service it
        // still started would show up below.
        advance(45);
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(ScanFileStorage.getInstance(app).getScans().isEmpty());
    }

    /** Starts the active scan as the alarm does. */
    private ServiceController<ActiveSpeedTestServiceService> startActiveScan() {
        shadowOf(app).clearStartedServices();
        Intent intent = new Intent(app, ActiveSpeedTestServiceService.class).putExtra("startScanKey", true);
        // create then startCommand(0, 1) runs onCreate and then onStartCommand with flags 0 and
        // start id 1, the order Android uses.
        return Robolectric.buildService(ActiveSpeedTestServiceService.class, intent).create().startCommand(0, 1);
    }
}
