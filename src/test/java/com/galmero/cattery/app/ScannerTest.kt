/*
 * Runs the scanner plugin through a MainActivity engine. start, stop and analyzeImage go over the
 * method channel, events are collected from the event channel, and synthetic luminance frames with
 * ZXing-drawn QR codes are pushed through the camera provider's deliver. The main looper is idled
 * after each call and each frame, so replies and events land before the asserts. Every delivered
 * frame must end up closed.
 */
package com.galmero.cattery.app

import android.graphics.Bitmap
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import com.galmero.cattery.MainActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The scanner plugin as MainActivity's engine holds it; the test plays the camera through the CameraX stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val camera = ProcessCameraProvider.getInstance(app).get()
    private lateinit var engine: FlutterEngine
    private lateinit var events: List<Any?>

    @Before
    fun setUp() {
        engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
        // Holds every event-channel message in arrival order; the tests count it.
        events = engine.dartExecutor.listen("com.cattery.scanner/event", null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(args: Map<String, Any?>) {
        // Idles first so the reply is filled, then expects true.
        assertEquals(true, engine.dartExecutor.call("com.cattery.scanner/method", "start", args).also { idle() }.result)
    }

    /** A [w]×240 camera frame: white, with a QR code of [text] drawn near its top left. */
    private fun frame(text: String, w: Int): FakeProxy {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160)
        val y = ByteArray(w * 240) { 255.toByte() }
        // Dark modules are zeroed into the Y plane at offset 40,40, so with w = 240 the code spans
        // pixels 40 to 199.
        for (r in 0 until 160) for (c in 0 until 160) if (matrix[c, r]) y[(r + 40) * w + c + 40] = 0
        return FakeProxy(w, 240, y)
    }

    private fun analyze(text: String, w: Int = 240): FakeProxy {
        val proxy = frame(text, w)
        // The frame is returned so tests can check that the plugin closed it.
        camera.deliver(proxy)
        idle()
        return proxy
    }

    @Suppress("UNCHECKED_CAST")
    private fun lastValues(): List<Any?> = ((events.last() as Map<String, Any?>)["data"] as List<Map<String, Any?>>).map { it["rawValue"] }

    @Test
    fun framesSendBarcodesOnceInNoDuplicatesMode() {
        start(mapOf("detectionMode" to "noDuplicates"))
        val first = analyze("cat-42")
        // The analyzed frame is closed once analysis is done.
        assertTrue(first.closed)
        assertEquals(listOf("cat-42"), lastValues())
        analyze("cat-42")
        // A repeat of cat-42 sends nothing.
        assertEquals(1, events.size)
        analyze("cat-43")
        assertEquals(listOf("cat-43"), lastValues())
        engine.dartExecutor.call("com.cattery.scanner/method", "stop", null)
        // After stop, frames are still closed but emit no event.
        assertTrue(analyze("cat-44").closed)
        assertEquals(2, events.size)
    }

    @Test
    fun normalModeWaitsOutTheTimeoutAndTheWindowFilters() {
        // The window is the top-left fifth of the frame; the code at pixels 40 to 199 of 240 falls
        // outside it, so nothing is sent.
        start(mapOf("detectionMode" to "normal", "detectionTimeoutMs" to 500, "scanWindow" to listOf(0.0, 0.0, 0.2, 0.2)))
        analyze("cat-1")
        assertTrue(events.isEmpty())
        val dropped = analyze("cat-1")
        // Within the 500 ms timeout, the next frame is closed without an event.
        assertTrue(dropped.closed)
        // Letting 600 ms pass clears the timeout before the restart.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        start(mapOf("detectionMode" to "unrestricted", "scanWindow" to listOf(0.0, 0.0, 1.0, 1.0)))
        analyze("cat-1")
        analyze("cat-1")
        // In unrestricted mode the same value is sent twice.
        assertEquals(2, events.size)
        // scanWindow needs four numbers; a single number is rejected.
        assertEquals("INVALID_ARGS", engine.dartExecutor.call("com.cattery.scanner/method", "start", mapOf("scanWindow" to listOf(0.1))).errorCode)
        val bare = FlutterEngine(app).also { GeneratedPluginRegistrant.registerWith(it) }
        // An engine with registered plugins but no activity refuses start.
        assertEquals("NO_ACTIVITY", bare.dartExecutor.call("com.cattery.scanner/method", "start", emptyMap<String, Any>()).errorCode)
    }

    @Test
    fun returnImageSendsThePictureTurnedByTheSensorRotation() {
        camera.setSensorRotationDegrees(0)
        start(mapOf("detectionMode" to "unrestricted", "returnImage" to true))
        analyze("cat-9", 320)
        camera.setSensorRotationDegrees(270)
        start(mapOf("detectionMode" to "unrestricted", "returnImage" to true))
        analyze("cat-9", 320)
        val (flat, turned) = events.map { (it as Map<*, *>)["image"] as Map<*, *> }
        // Rotation 270 swaps 320×240 to 240×320, while rotation 0 keeps the frame as it is.
        assertEquals(listOf(320, 240, 240, 320), listOf(flat["width"], flat["height"], turned["width"], turned["height"]))
        val image = turned
        val png = image["bytes"] as ByteArray
        // The bytes begin with the PNG signature.
        assertEquals(listOf(0x89.toByte(), 'P'.code.toByte()), png.take(2))
    }

    @Test
    fun analyzeImageDecodesAFile() {
        val matrix = QRCodeWriter().encode("litter-7", BarcodeFormat.QR_CODE, 200, 200)
        val bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // -1 is opaque white; dark modules are opaque black.
        for (r in 0 until 200) for (c in 0 until 200) bmp.setPixel(c, r, if (matrix[c, r]) 0xff000000.toInt() else -1)
        val file = File(app.cacheDir, "qr.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val reply = engine.dartExecutor.call("com.cattery.scanner/method", "analyzeImage", mapOf("path" to file.path))
        // The reply is filled only after the looper idles.
        idle()
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf("litter-7"), (reply.result as List<Map<String, Any?>>).map { it["rawValue"] })
        // A missing file gives ANALYZE_FAILED.
        assertEquals("ANALYZE_FAILED", engine.dartExecutor.call("com.cattery.scanner/method", "analyzeImage", mapOf("path" to "/nope.png")).also { idle() }.errorCode)
    }

    /**
     * An ImageProxy over a single Y plane that is reused for all three planes; close only records
     * that it was called.
     */
    class FakeProxy(private val w: Int, private val h: Int, y: ByteArray) : ImageProxy {
        var closed = false
        private val image = object : Image() {
            val plane = object : Image.Plane() {
                override fun getRowStride() = w
                override fun getPixelStride() = 1
                // Makes a new wrapper on each call, so every reader starts at position 0.
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
            }
            override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Image.Plane> = arrayOf(plane, plane, plane)
            override fun close() {}
        }
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getImage(): Image = image
        override fun getImageInfo() = ImageInfo { 0 }
        override fun close() { closed = true }
    }
}
