/*
 * Static logging methods at four levels that do nothing, so call sites stay in place while their
 * output is dropped.
 */
package lt.telnolor.telcoqsdk.signal;

/**
 * Every method discards its arguments, so calls through this class produce no output.
 */
public class SilentLogger {

    public static void verbose(String tag, String message) {
    }

    public static void debug(String tag, String message) {
    }

    public static void info(String tag, String message) {
    }

    public static void error(String tag, String message) {
    }
}
