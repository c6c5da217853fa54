/*
 * Lazily created singleton that forwards messages to the Android log, at debug level through log
 * and at verbose level through verbose.
 */
package lt.telnolor.telcoqsdk.signal;

import android.util.Log;

/**
 * SDK log written to the Android log. Unlike SilentLogger it produces output. A null tag is allowed:
 * services may log before onCreate has set theirs.
 */
public class AppLogger {

    private static AppLogger instance;

    private AppLogger() {
    }

    public static synchronized AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    public void log(String tag, String message) {
        // String.valueOf turns a null tag into the text "null" instead of passing null to Log.
        Log.d(String.valueOf(tag), message);
    }

    public void verbose(String tag, String message) {
        Log.v(String.valueOf(tag), message);
    }
}
