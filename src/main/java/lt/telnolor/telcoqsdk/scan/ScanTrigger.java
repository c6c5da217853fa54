/*
 * Tells a ScanListener which source produced a result.
 */
package lt.telnolor.telcoqsdk.scan;

/**
 * Scan trigger enum.
 */
public enum ScanTrigger {
    SCAN,
    LOCATION,
    SIGNAL
}
