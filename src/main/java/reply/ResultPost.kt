/*
 * Runnable that, posted to a thread, completes a Flutter channel call with a fixed value there.
 */
package reply

import io.flutter.plugin.common.MethodChannel

/** Answers a channel call with [value] on the thread that runs it. */
class ResultPost(private val result: MethodChannel.Result, private val value: Any?) : Runnable {
    override fun run() = result.success(value)
}
