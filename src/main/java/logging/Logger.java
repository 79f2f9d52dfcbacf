/*
 * Thin static wrappers over android.util.Log: the one-argument forms log under the fixed tag
 * "push", the two-argument forms under the caller's tag, and the throwable form also logs the
 * stack trace. Nothing here filters by level.
 */
package logging;

import android.util.Log;

/** The push clients' log. */
public final class Logger {
    private static final String TAG = "push";

    private Logger() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
