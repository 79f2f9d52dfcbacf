/*
 * Static switches gate each log level; all start false, so nothing is logged until something sets
 * them. error always uses the fixed tag "mcssdk---", while info and warn take the caller's tag.
 */
package log;

import android.util.Log;

/** The push SDK's log; HeytapPushManager.init switches the levels together. */
public final class McsLog {
    public static boolean debug;
    public static boolean infoEnabled;
    public static boolean warnEnabled;
    public static boolean errorEnabled;

    private McsLog() {
    }

    public static void info(String tag, String message) {
        if (infoEnabled) {
            Log.i(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (warnEnabled) {
            Log.w(tag, message);
        }
    }

    public static void error(String message) {
        if (errorEnabled) {
            Log.e("mcssdk---", message);
        }
    }
}
