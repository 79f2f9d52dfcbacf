/*
 * Converts an ML Kit barcode into plain values the Flutter codec can send; corners and bounds are
 * null when the barcode has none, and format stays ML Kit's integer constant.
 */
package app.barcode

import com.google.mlkit.vision.barcode.common.Barcode

object BarcodeUtils {
    /** A barcode as Dart reads it: raw and display value, format, corners and bounds in frame pixels. */
    @JvmStatic
    fun toMap(barcode: Barcode): Map<String, Any?> = mapOf(
        "rawValue" to barcode.rawValue,
        "displayValue" to barcode.displayValue,
        "format" to barcode.format,
        "corners" to barcode.cornerPoints?.map { mapOf("x" to it.x, "y" to it.y) },
        "bounds" to barcode.boundingBox?.let {
            mapOf("left" to it.left, "top" to it.top, "right" to it.right, "bottom" to it.bottom)
        },
    )
}
