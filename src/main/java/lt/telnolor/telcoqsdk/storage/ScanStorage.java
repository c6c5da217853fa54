/*
 * Exposes the stored scans and persists them using a Context.
 */
package lt.telnolor.telcoqsdk.storage;

import android.content.Context;

import java.util.List;

import lt.telnolor.telcoqsdk.entity.ScanEntity;

public interface ScanStorage {
    List<ScanEntity> getScans();

    void save(Context context);
}
