/*
 * Base for the SDK tests. It points the SDK's server and ping properties at the local test server
 * and resets the SDK's singletons and the server's saved scans before each test. It also grants
 * the permissions and enables the GPS provider the services need. Helpers set the phone's
 * operator, network and signal, feed GPS fixes until a condition holds, read a scan service's
 * progress flags, move the main looper's clock and run started services the way Android would. A
 * typical test starts a service, feeds fixes until scanDone and locationDone hold, advances 45 s
 * and runs SyncService until the server holds the expected count.
 */
package lt.telnolor.telcoqsdk;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import com.welnotec.AppTestBase;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import lt.telnolor.telcoqsdk.connectivity.ConnectivityMonitor;
import lt.telnolor.telcoqsdk.connectivity.DataSessionManager;
import lt.telnolor.telcoqsdk.location.LocationProvider;
import lt.telnolor.telcoqsdk.services.BaseSpeedTestService;
import lt.telnolor.telcoqsdk.services.SyncService;
import lt.telnolor.telcoqsdk.storage.ScanFileStorage;
import lt.telnolor.telcoqsdk.storage.SettingsStore;
import stubs.server.ScanEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Points the SDK at the stand-in scan server and this machine's ping, and runs its services as Android does. */
public abstract class TelcoqTestBase extends AppTestBase {

    static {
        // Runs once when the class loads, before any test; tests that change a property restore it
        // to these values.
        String base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("telcoq.api.url", base + "/api/v1/");
        System.setProperty("telcoq.ping.url", base + "/json/device_ping.json");
        System.setProperty("telcoq.ping.host", "127.0.0.1");
        System.setProperty("telcoq.ping.cmd", "ping");
    }

    protected Application app;

    @Before
    public void resetSdk() throws Exception {
        // the SDK's singletons keep the first Context: a service of an earlier test
        clearStatic(LocationProvider.class, "instance");
        clearStatic(ScanFileStorage.class, "instance");
        clearStatic(SettingsStore.class, "instance");
        clearStatic(ConnectivityMonitor.class, "instance");
        clearStatic(DataSessionManager.class, "instance");
        ScanEndpoints.savedScans().clear();
        // Each test starts with scan type 2; PassiveScanTest sets 1 after this runs.
        ScanEndpoints.setScanSettings(2, 3600);
        app = RuntimeEnvironment.getApplication();
        // runtime permissions the user grants to the app
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // The GPS provider is enabled so that the fixes simulated in reportLocationUntil reach the
        // app.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The device: a SIM of operator 246-01 with mobile data on, connected over LTE. */
    protected void onMobileNetwork() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperatorName("Telnolor");
        // 24601 gives mcc 246, its first three digits, which is the value the scans report.
        telephony.setNetworkOperator("24601");
        telephony.setNetworkCountryIso("lt");
        telephony.setSubscriberId("246010000000001");
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        // mobile_data set to 1 is the global setting for mobile data being on.
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
        connectTo(ConnectivityManager.TYPE_MOBILE);
    }

    /** The device's data connection changes to Wi-Fi or LTE; Android broadcasts it (sticky). */
    protected void connectTo(int type) {
        boolean mobile = type == ConnectivityManager.TYPE_MOBILE;
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                mobile ? TelephonyManager.NETWORK_TYPE_LTE : 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no subtype name, so the field is written directly; the scans'
        // network_type is LTE.
        ReflectionHelpers.setField(info, "mSubtypeName", mobile ? "LTE" : "");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // Sticky, so a receiver registered after this still gets the current connectivity when it
        // registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The GSM signal the radio reports to the app's phone-state listeners. */
    protected void reportSignal(int rssi) {
        // A BER of 99 is the "not known" value for the GSM bit error rate.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).setBer(99).build())).build());
    }

    /** Takes the next service the app started, checks its class and runs it as Android does. */
    protected <T extends Service> T runNextStartedService(Class<T> type) {
        // getNextStartedService removes the intent from the queue, so each call takes the next
        // one.
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails when the app started a different service first.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** GPS fixes, as the device reports them, until the condition holds. */
    protected void reportLocationUntil(Callable<Boolean> condition) throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A 30 s wall-clock limit. The condition is tested before each fix, so no fix is sent if
        // it already holds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(54.6872);
            location.setLongitude(25.2797);
            // The current time keeps each fix fresh.
            location.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(location);
            // idle delivers the fix on the main looper, and the sleep gives the services' other
            // threads time to work.
            idle();
            Thread.sleep(50);
        }
    }

    /** Until a scan service has both its speed (or offline) result and its location. */
    protected void reportLocationUntilScanned(final Object service) throws Exception {
        reportLocationUntil(() -> flag(service, "scanDone") && flag(service, "locationDone"));
    }

    protected static boolean flag(Object service, String name) throws Exception {
        // Looked up on BaseSpeedTestService, where the field is declared, so it works for both the
        // active and the passive service.
        Field f = BaseSpeedTestService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(service);
    }

    /** Lets time pass on the main looper (the services' 45 s scan window, the passive sampling). */
    protected static void advance(long seconds) {
        // Runs every main-looper task due within that many seconds of simulated time; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the SyncService the app started and waits until the server holds that many scans. */
    protected void runSyncUntilSaved(final int count) throws Exception {
        runNextStartedService(SyncService.class);
        // count is the total on the server since resetSdk, so successive calls pass 0, 1, 2 and
        // not the number just added.
        waitFor(() -> ScanEndpoints.savedScans().size() == count);
    }
}
