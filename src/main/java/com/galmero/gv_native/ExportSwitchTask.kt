/*
 * Applies one export-time switch when run; kind decides both the action and the type that target
 * is cast to.
 */
package com.galmero.gv_native

import android.view.WindowManager

/**
 * Export-time switches, run on the main thread: kind 4 keeps the plugin's activity screen on while
 * an export runs ([on]) or lets it sleep again; kind 5 holds a preview player for the export (it
 * releases its decoders) or ends that hold.
 */
class ExportSwitchTask(private val kind: Int, private val target: Any, private val on: Boolean) : Runnable {
    override fun run() {
        // Any kind other than 4 takes the hold branch, so target must then be a PreviewPlayer.
        when (kind) {
            // With no activity or no window, nothing changes.
            4 -> (target as GvNativePlugin).activity?.window?.let {
                if (on) it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else it.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            else -> (target as PreviewPlayer).setHold(0, "export", on)
        }
    }
}
