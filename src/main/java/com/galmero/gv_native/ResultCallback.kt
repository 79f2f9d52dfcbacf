package com.galmero.gv_native

import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * Answers a player call on the main thread: the status (kind 0 update, 1 patch) or the snapshot
 * path (kind 2), or the error through [GvNativePlugin.replyError].
 */
class ResultCallback(
    private val plugin: GvNativePlugin,
    private val result: MethodChannel.Result,
    val kind: Int,
) : (String?, Throwable?) -> Unit {
    override fun invoke(value: String?, error: Throwable?) {
        val reply = Runnable {
            if (error != null) GvNativePlugin.replyError(result, error) else result.success(value)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) reply.run() else plugin.mainHandler.post(reply)
    }
}
