/*
 * Gives a meter its time limit and receives speed and elapsed-time reports.
 */
package lt.telnolor.telcoqsdk;

public interface SpeedProgressListener {
    int getDurationSeconds();
    void onSpeed(long speedPerSecond);
    void onElapsed(long millis);
}
