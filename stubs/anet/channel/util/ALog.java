// Stand-in for the anet network library's log (not served by any registry).
package anet.channel.util;

import android.util.Log;

public final class ALog {
    private ALog() {
    }

    public static void e(String tag, String message, String sequence, Throwable t, Object... args) {
        Log.e(tag, (sequence != null ? "[" + sequence + "] " : "") + message, t);
    }
}
