package reply

import io.flutter.plugin.common.MethodChannel

/** Answers a channel call with [value] on the thread that runs it (kinds 1 and 2 alike). */
class ResultPost(private val result: MethodChannel.Result, private val value: Any?, val kind: Int) : Runnable {
    override fun run() = result.success(value)
}
