/*
 * Logs any throwable as a warning under the fixed "lorradex" tag.
 */
package com.lorradex.logging;

import android.util.Log;

public final class ErrorLog {
    private ErrorLog() {
    }

    public static void log(Throwable t) {
        Log.w("lorradex", t);
    }
}
