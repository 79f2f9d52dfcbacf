/*
 * Builds a one-line description of the running Android build.
 */
package push

import android.os.Build

object OsInfo {
    /** "<release>:<incremental>:<sdk>", e.g. "15:eng.1:35". */
    @JvmStatic
    fun describe(): String = "${Build.VERSION.RELEASE}:${Build.VERSION.INCREMENTAL}:${Build.VERSION.SDK_INT}"
}
