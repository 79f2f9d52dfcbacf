/*
 * Runnable that reports a payment exception to Dart as PAY_FAILED, using toString when the message
 * is null.
 */
package app.plugins

import io.flutter.plugin.common.MethodChannel

/** Answers a failed payment call with its exception's message. */
class FailureResult(private val result: MethodChannel.Result, private val error: Exception) : Runnable {
    override fun run() = result.error("PAY_FAILED", error.message ?: error.toString(), null)
}
