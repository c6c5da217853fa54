/*
 * Uploads stored scans in the background of an IntentService. Each request builds a ScanUploader
 * from the "api_key" extra and posts the stored scans one by one. Any scan that gets a response,
 * successful or not, is removed and the storage is saved right away; a scan with no response is
 * kept for a later run. A static flag skips a request that arrives while a sync is still running.
 */
package lt.telnolor.telcoqsdk.services;

import android.app.IntentService;
import android.content.Intent;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.util.Iterator;
import java.util.List;

import lt.telnolor.telcoqsdk.ScanUploader;
import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.storage.ScanStorage;
import lt.telnolor.telcoqsdk.signal.AppLogger;
import lt.telnolor.telcoqsdk.signal.ObjectMapperUtils;
import lt.telnolor.telcoqsdk.storage.ScanFileStorage;

public class SyncService extends IntentService {

    private final OkHttpClient httpClient;

    /**
     * Static so it is shared by every instance; the finally block clears it even when the upload
     * throws.
     */
    private static boolean syncRunning = false;
    private static final String tag = SyncService.class.getSimpleName();


    public SyncService() {
        super(SyncService.class.getSimpleName());
        this.httpClient = new OkHttpClient();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (syncRunning) {
            AppLogger.getInstance().log(tag, "sync already running");
            return;
        }
        syncRunning = true;
        try {
            // Null when the extra is missing; the uploader is still built with it.
            final String api_key = intent.getStringExtra("api_key");
            final ScanUploader session = new ScanUploader(this, httpClient, api_key);
            syncScans(session);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            syncRunning = false;
        }
    }

    private void syncScans(ScanUploader session) {
        final ScanStorage scanStorage = ScanFileStorage.getInstance(this);
        final List<ScanEntity> scans = scanStorage.getScans();

        for (Iterator<ScanEntity> iterator = scans.iterator(); iterator.hasNext(); ) {
            final ScanEntity scan = iterator.next();
            // Each scan is posted on its own, so the loop goes on after a scan fails.
            final Response response = session.postScan(scan);
            if (response != null) {
                if (response.isSuccessful()) {
                    AppLogger.getInstance().log(tag, "scan sent");
                    iterator.remove();
                    scanStorage.save(this);
                } else {
                    AppLogger.getInstance().log(tag, "failed to send scan, removing:" + scan.toString());
                    // Scans the server rejects are dropped too, so they are never retried.
                    iterator.remove();
                    scanStorage.save(this);
                }
                // Closes the body after either outcome so the connection is released.
                ObjectMapperUtils.closeQuietly(response.body());
            } else {
                // No response means the scan stays in storage and is retried by the next sync.
                AppLogger.getInstance().log(tag, "failed to send scan:" + scan.toString());
            }
        }
    }
}
