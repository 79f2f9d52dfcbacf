/*
 * Delivers a load outcome from any thread to the Dart result on the main thread.
 */
package app.listeners

import android.os.Looper
import com.galmero.gv_native.GvNativePlugin
import io.flutter.plugin.common.MethodChannel

/** player.load's answer, once: a Throwable is replied as an error, anything else as the status. */
class LoadResultHandler(private val plugin: GvNativePlugin, private val result: MethodChannel.Result) : (Any?) -> Unit {
    private var answered = false

    override fun invoke(outcome: Any?) {
        val reply = Runnable {
            // answered is only touched inside this Runnable on the main thread, so a second
            // outcome, e.g. success after an error, is ignored.
            if (answered) return@Runnable
            answered = true
            if (outcome is Throwable) GvNativePlugin.replyError(result, outcome) else result.success(outcome)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) reply.run() else plugin.mainHandler.post(reply)
    }
}
