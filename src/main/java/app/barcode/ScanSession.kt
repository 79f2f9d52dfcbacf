/*
 * Decodes camera frames for one scan. analyze turns each accepted frame into a luminance-only NV21
 * image for the session's ML Kit scanner and hands the still-open frame, this session and the
 * image to the task's listeners. close ends the scanner but leaves the camera binding to the
 * plugin.
 */
package app.barcode

import android.content.Context
import android.media.Image
import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.ImageProxy
import app.barcode.options.DetectionMode
import app.cache.callback.ActionRunnable
import app.image.YuvToRgbConverter
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

/**
 * One scanning session: its detection mode, scan window (fractions of the frame) and whether the
 * frame image goes out with the barcodes. [analyze] is the camera's frame analyzer.
 */
class ScanSession(
    val context: Context,
    val scanMode: DetectionMode,
    val scanWindow: List<Float>?,
    val returnImage: Boolean,
    private val detectionTimeoutMs: Long,
    val callback: (List<Map<String, Any?>>, ByteArray?, Int?, Int?) -> Unit,
) {
    var camera: Camera? = null
    var lastScanned: List<String?>? = null

    /** True while a detection timeout runs (NORMAL mode); frames that come meanwhile are dropped. */
    @Volatile
    var paused = false

    val scanner: BarcodeScanner = BarcodeScanning.getClient()
    /** Turns the frames sent back as images into RGB; its buffers and allocations serve the whole session. */
    val converter by lazy { YuvToRgbConverter(context.applicationContext) }
    private val handler = Handler(Looper.getMainLooper())

    fun analyze(imageProxy: ImageProxy) {
        val image = imageProxy.image
        // Skipped frames must still be closed, or the camera stops delivering new ones to the
        // analyzer.
        if (image == null || paused) {
            imageProxy.close()
            return
        }
        if (scanMode == DetectionMode.NORMAL) {
            // Set before decoding starts, so frames arriving while this one decodes are dropped
            // too.
            paused = true
            handler.postDelayed(ActionRunnable(this, 3), detectionTimeoutMs)
        }
        val input = InputImage.fromByteArray(
            luminance(image), image.width, image.height, imageProxy.imageInfo.rotationDegrees, InputImage.IMAGE_FORMAT_NV21,
        )
        // The proxy stays open here: it goes to the success and completion listeners, which run
        // after the decode.
        @Suppress("UNCHECKED_CAST")
        (scanner.process(input) as Task<Any?>)
            .addOnSuccessListener(FrameController(BarcodeFrameHandler(this, imageProxy, image, 0), 0))
            .addOnCompleteListener(FrameController(imageProxy, 1))
    }

    fun close() = scanner.close()

    /** The Y plane without row padding, then neutral chroma: an NV21 frame the decoder reads the luminance of. */
    private fun luminance(image: Image): ByteArray {
        val plane = image.planes[0]
        val w = image.width
        val h = image.height
        val out = ByteArray(w * h * 3 / 2) { 128.toByte() }
        val buf = plane.buffer.duplicate()
        for (row in 0 until h) {
            buf.position(row * plane.rowStride)
            buf.get(out, row * w, w)
        }
        return out
    }
}
