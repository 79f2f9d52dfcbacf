package com.galmero.gv_native

import android.content.Intent

/**
 * Mode 0 removes key from exports. Any other mode may stop the export service.
 */
class ExportCleanupTask(val owner: GvNativePlugin, val key: String, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> owner.exports.remove(key)
            else -> {
                // Only once no other export is left is the foreground service stopped.
                if (owner.exports.isEmpty() || owner.exports.keys.all { it == key }) {
                    owner.mainHandler.post(
                        ExportSwitchTask(
                            4, owner, false
                        )
                    )
                    val ctx = owner.context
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
