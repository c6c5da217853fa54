package lt.telnolor.telcoqsdk;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import lt.telnolor.telcoqsdk.services.ActiveSpeedTestServiceService;
import stubs.server.ScanEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-60);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Collections.singletonList(new WifiScanResultBuilder()
                .setBssid("00:11:22:33:44:55").setFrequency(2437).setTimeSinceSeen(Duration.ZERO).build()));

        // init (MyApp.onCreate) set the alarm; Android fires it
        shadowOf(app).clearStartedServices();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
        ActiveSpeedTestServiceService service = runNextStartedService(ActiveSpeedTestServiceService.class);
        reportLocationUntilScanned(service);
        reportSignal(-75);
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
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
        assertEquals("LTE", scan.get("network_type"));
        assertEquals("246", scan.get("mcc"));
        assertEquals("19", scan.get("gsm_signal_strength"));
        assertEquals("00:11:22:33:44:55", scan.get("wifi_BSSID"));
        assertEquals("-60", scan.get("wifi_dbm"));
    }
}
