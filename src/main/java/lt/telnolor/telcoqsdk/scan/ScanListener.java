package lt.telnolor.telcoqsdk.scan;

import lt.telnolor.telcoqsdk.entity.ScanEntity;

/**
 * Interface for scan module callback
 */
public interface ScanListener {
    /**
     * Scan result obtained
     * @param result Scan result entity
     * @param trigger Trigger entity
     */
    void onScanResult(ScanEntity result, ScanTrigger trigger);

    /**
     * No location obtained
     */
    void onLocationUnavailable();
}
