/*
 * Ends an analyzeImage call with the error code ANALYZE_FAILED and the given message.
 */
package app.barcode

import io.flutter.plugin.common.MethodChannel

/** analyzeImage's answer when decoding fails. */
class AnalyzeFailureHandler(private val result: MethodChannel.Result) : (String) -> Unit {
    override fun invoke(message: String) = result.error("ANALYZE_FAILED", message, null)
}
