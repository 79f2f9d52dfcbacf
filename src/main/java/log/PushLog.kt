/*
 * Writes every message at info level under the fixed tag "PushLog".
 */
package log

import android.util.Log

object PushLog {
    @JvmStatic
    fun write(message: String) {
        Log.i("PushLog", message)
    }
}
