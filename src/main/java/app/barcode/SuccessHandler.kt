/*
 * Answers analyzeImage with every barcode ML Kit found, each converted by BarcodeUtils.toMap; no
 * barcodes give an empty list.
 */
package app.barcode

import com.google.mlkit.vision.barcode.common.Barcode
import io.flutter.plugin.common.MethodChannel

/** analyzeImage's answer: the barcodes found in the image, as maps. */
class SuccessHandler(private val result: MethodChannel.Result) : (Any?) -> Unit {
    override fun invoke(barcodes: Any?) {
        @Suppress("UNCHECKED_CAST")
        result.success((barcodes as List<Barcode>).map { BarcodeUtils.toMap(it) })
    }
}
