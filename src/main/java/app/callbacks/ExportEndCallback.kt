/*
 * Can be invoked from any thread: cleanup for the export id is always posted to the plugin's main
 * handler.
 */
package app.callbacks

import com.galmero.gv_native.GvNativePlugin
import com.galmero.gv_native.ExportCleanupTask

/** Run when an export ends: takes it off the plugin's export table on the main thread. */
class ExportEndCallback(private val plugin: GvNativePlugin, private val id: String) : () -> Unit {
    override fun invoke() {
        plugin.mainHandler.post(ExportCleanupTask(plugin, id, 0))
    }
}
