/*
 * Logs a throwable under the GvNative tag with its stack trace.
 */
package app.log

import android.util.Log

/** The engine's log for failures that are only reported. */
object Logger {
    @JvmStatic
    fun error(t: Throwable) {
        Log.e("GvNative", t.message ?: t.toString(), t)
    }
}
