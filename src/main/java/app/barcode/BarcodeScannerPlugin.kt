/*
 * Lets Dart scan barcodes from the back camera or decode one image file. start checks the
 * arguments, replaces any earlier session with a new ScanSession and, once the camera provider is
 * ready, binds an analysis use case that feeds each frame to it; results return through emit as
 * events. stop and every detach unbind the camera and close the session; analyzeImage needs no
 * session.
 */
package app.barcode

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import app.barcode.options.DetectionMode
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * 扫码插件：方法通道 "com.cattery.scanner/method"（start / stop / analyzeImage），
 * 事件通道 "com.cattery.scanner/event"（{name: "barcode", data, image?}）。
 * start 在活动的生命周期上绑定后置相机，其帧经 ImageAnalysis 交给 [session] 的 analyze。
 */
class BarcodeScannerPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private lateinit var context: Context
    private var activity: Activity? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private lateinit var channel: MethodChannel
    private lateinit var events: EventChannel
    /**
     * Null until Dart listens and after it cancels; events that meet a null sink are dropped.
     */
    private var sink: EventChannel.EventSink? = null
    private val handler = Handler(Looper.getMainLooper())

    /** The running session, or null when stopped. */
    var session: ScanSession? = null
        private set

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.cattery.scanner/method")
        channel.setMethodCallHandler(this)
        events = EventChannel(binding.binaryMessenger, "com.cattery.scanner/event")
        events.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stop()
        channel.setMethodCallHandler(null)
        events.setStreamHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Handled as a full detach, so a configuration change stops scanning and Dart must call start
     * again.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        stop()
        activity = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                // A missing detectionMode means normal; an unknown one fails before any session or
                // camera is touched.
                val mode = when (call.argument<String>("detectionMode") ?: "normal") {
                    "normal" -> DetectionMode.NORMAL
                    "noDuplicates" -> DetectionMode.NO_DUPLICATES
                    "unrestricted" -> DetectionMode.UNRESTRICTED
                    else -> return result.error("INVALID_ARGS", "未知的 detectionMode", null)
                }
                // Dart numbers may arrive as Integer or Double, so each becomes a Float; [0.1,
                // 0.2, 0.9, 0.8] passes, three values fail.
                val window = call.argument<List<Number>>("scanWindow")?.map { it.toFloat() }
                if (window != null && window.size != 4) return result.error("INVALID_ARGS", "scanWindow 需为 4 个数", null)
                val timeout = (call.argument<Number>("detectionTimeoutMs") ?: 250).toLong()
                // Checked before stop, so a start without a lifecycle-owning activity leaves a
                // running session alone.
                val owner = activity as? LifecycleOwner ?: return result.error("NO_ACTIVITY", "扫码需要前台活动", null)
                // Only one session runs: the earlier one's camera is unbound and its scanner
                // closed first.
                stop()
                val entry = ScanSession(context, mode, window, call.argument<Boolean>("returnImage") == true, timeout, ::emit)
                session = entry
                val future = ProcessCameraProvider.getInstance(context)
                // Runs on the main thread after the future completes, so get() returns at once or
                // throws the load failure.
                future.addListener({
                    try {
                        val provider = future.get().also { cameraProvider = it }
                        val analysis = ImageAnalysis.Builder().build()
                        analysis.setAnalyzer(ContextCompat.getMainExecutor(context), entry::analyze)
                        // The success reply is sent only after binding succeeds, and the session
                        // keeps the bound camera.
                        entry.camera = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
                        result.success(true)
                    } catch (e: Exception) {
                        // A failed load or bind undoes this start, clearing the session made
                        // above, before the error reply.
                        stop()
                        result.error("CAMERA_ERROR", e.message ?: e.toString(), null)
                    }
                }, ContextCompat.getMainExecutor(context))
            }
            "stop" -> {
                stop()
                result.success(null)
            }
            "analyzeImage" -> {
                val path = call.argument<String>("path") ?: return result.error("INVALID_ARGS", "缺少 path 参数", null)
                val input = try {
                    InputImage.fromFilePath(context, if (path.startsWith("content://")) Uri.parse(path) else Uri.fromFile(File(path)))
                } catch (e: Exception) {
                    return result.error("ANALYZE_FAILED", e.message ?: e.toString(), null)
                }
                // A fresh client per call, apart from any session's scanner, so this works while
                // the camera scans.
                val client = com.google.mlkit.vision.barcode.BarcodeScanning.getClient()
                @Suppress("UNCHECKED_CAST")
                (client.process(input) as Task<Any?>)
                    .addOnSuccessListener(FrameController(SuccessHandler(result), 1))
                    .addOnFailureListener(FrameController(AnalyzeFailureHandler(result), 1))
                    .addOnCompleteListener(FrameController(client, 2))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Null fields are skipped, so it can run with nothing started, as start and the detach
     * callbacks do.
     */
    private fun stop() {
        cameraProvider?.unbindAll()
        session?.close()
        session = null
    }

    /**
     * Callable from any thread: the event is posted to the main thread, and the sink is read only
     * when it runs, so a cancel before then drops the event.
     */
    private fun emit(barcodes: List<Map<String, Any?>>, image: ByteArray?, width: Int?, height: Int?) {
        val event = mutableMapOf<String, Any?>("name" to "barcode", "data" to barcodes)
        if (image != null) event["image"] = mapOf("bytes" to image, "width" to width, "height" to height)
        handler.post { sink?.success(event) }
    }
}
