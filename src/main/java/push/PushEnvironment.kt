/*
 * Holds process-wide push state and reads a vendor UI version code.
 */
package push

import android.content.Context

/** The push SDK's process-wide setting: the app context (set at start-up) and the device's MIUI version. */
object PushEnvironment {
    @JvmStatic
    var appContext: Context? = null

    /** MIUI's version code (system property ro.miui.ui.version.code), 0 elsewhere. */
    @JvmStatic
    fun miVersion(): Int = try {
        val props = Class.forName("android.os.SystemProperties")
        (props.getMethod("get", String::class.java, String::class.java).invoke(null, "ro.miui.ui.version.code", "0") as String).toIntOrNull() ?: 0
    } catch (e: Exception) {
        0
    }
}
