/*
 * A Runnable that tidies up after an export. Mode 0 only drops the export's map entry. Other modes
 * leave the map untouched and, when no other export is registered, clear keep-screen-on through
 * the main handler and stop GvExportService if its running flag is set.
 */
package com.galmero.gv_native

import android.content.Intent

/**
 * Mode 0 removes exportId from exports. Any other mode may stop the export service.
 */
class ExportCleanupTask(val plugin: GvNativePlugin, val exportId: String, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> plugin.exports.remove(exportId)
            else -> {
                // Only once no other export is left is the foreground service stopped.
                if (plugin.exports.isEmpty() || plugin.exports.keys.all { it == exportId }) {
                    // Kind 4 with false clears the keep-screen-on window flag, on the main thread.
                    plugin.mainHandler.post(
                        ExportSwitchTask(
                            4, plugin, false
                        )
                    )
                    val ctx = plugin.context
                    if (GvExportService.running) {
                        // The flag is cleared before stopService, and a failure to stop is
                        // ignored.
                        GvExportService.running = false; try {
                        ctx.stopService(
                            Intent(
                                ctx, GvExportService::class.java
                            )
                        )
                    } catch (_: Exception) {
                    }
                    }
                }
            }
        }
    }
}
