/*
 * Turns a (value, error) completion from any thread into a MethodChannel reply.
 */
package com.galmero.gv_native

import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * Answers a player call (update, patch, snapshot) on the main thread: the value, or the error through
 * [GvNativePlugin.replyError].
 */
class ResultCallback(
    private val plugin: GvNativePlugin,
    private val result: MethodChannel.Result,
) : (String?, Throwable?) -> Unit {
    override fun invoke(value: String?, error: Throwable?) {
        val reply = Runnable {
            if (error != null) GvNativePlugin.replyError(result, error) else result.success(value)
        }
        // On the main looper the reply runs at once; from any other thread it is posted to the
        // main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) reply.run() else plugin.mainHandler.post(reply)
    }
}
