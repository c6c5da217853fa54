/*
 * Tests the scan store and its upload. Scans written to scans.dat survive a reset of
 * ScanFileStorage's singleton. A sync against an unreachable server keeps them. A sync against the
 * server sends them in order and empties the store. Two threads that add at first use both get
 * their scan saved.
 */
package lt.telnolor.telcoqsdk;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.services.SyncService;
import lt.telnolor.telcoqsdk.storage.ScanFileStorage;
import stubs.server.ScanEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends TelcoqTestBase {

    @Test
    public void syncUploadsStoredScansAndRemovesThemButKeepsThemWhileServerUnreachable() throws Exception {
        for (int speed : new int[] {2048, 4096}) {
            ScanEntity scan = new ScanEntity();
            scan.setDownloadSpeed(speed);
            // Upload is half the download, so the second scan's upload is 4096 / 2 = 2048, which
            // is checked below.
            scan.setUploadSpeed(speed / 2);
            scan.setScanType(2);
            ScanFileStorage.getInstance(app).addScan(scan, app);
        }
        // a later process reads them from scans.dat
        clearStatic(ScanFileStorage.class, "instance");

        String apiUrl = System.getProperty("telcoq.api.url");
        // The socket binds a free port and is closed at once, so the sync below finds nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("telcoq.api.url", "http://127.0.0.1:" + socket.getLocalPort() + "/api/v1/");
        }
        try {
            sync();
        } finally {
            System.setProperty("telcoq.api.url", apiUrl);
        }
        assertEquals(2, ScanFileStorage.getInstance(app).getScans().size());

        sync();
        assertEquals(2, ScanEndpoints.savedScans().size());
        assertEquals("2048", ScanEndpoints.savedScans().get(0).get("download_speed"));
        // Index 1 is the 4096 scan, whose upload is 2048, so the server got the scans in the order
        // they were added.
        assertEquals("2048", ScanEndpoints.savedScans().get(1).get("upload_speed"));
        assertTrue(ScanFileStorage.getInstance(app).getScans().isEmpty());
        clearStatic(ScanFileStorage.class, "instance");
        // Re-read from the file, which shows the removal was written out as well.
        assertTrue(ScanFileStorage.getInstance(app).getScans().isEmpty());
    }

    @Test
    public void scansAddedByTwoThreadsAtFirstUseAreBothKept() throws Exception {
        Thread[] threads = new Thread[2];
        // the two threads reach the store's lock together
        synchronized (ReflectionHelpers.getStaticField(ScanFileStorage.class, "lock")) {
            for (int i = 0; i < 2; i++) {
                ScanEntity scan = new ScanEntity();
                threads[i] = new Thread(() -> ScanFileStorage.getInstance(app).addScan(scan, app));
                threads[i].start();
            }
            waitFor(() -> threads[0].getState() == Thread.State.BLOCKED && threads[1].getState() == Thread.State.BLOCKED);
        }
        threads[0].join();
        threads[1].join();
        // a later process reads both from scans.dat
        clearStatic(ScanFileStorage.class, "instance");
        assertEquals(2, ScanFileStorage.getInstance(app).getScans().size());
    }

    /** Starts SyncService as the scan services do and lets its worker thread finish. */
    private void sync() throws Exception {
        Intent intent = new Intent(app, SyncService.class).putExtra("api_key", "welnotec-local");
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
        // SyncService does its work on its own looper. Idling that looper runs what startCommand
        // queued there before sync returns.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
    }
}
