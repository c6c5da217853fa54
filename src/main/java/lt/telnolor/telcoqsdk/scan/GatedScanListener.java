package lt.telnolor.telcoqsdk.scan;

/**
 * Gated scan interface passed by module user
 */
public interface GatedScanListener extends ScanListener{
    /**
     * Returns true if module is allowed to continue the speed test
     */
    boolean allowSpeedTest(boolean isNoUploadSpeed);
}
