/*
 * Bridges Flutter method and event channels to a native job scheduler by turning string-named
 * calls into checked job parameters and job objects. prepare and transcode build those objects and
 * pass them to submitJob, which registers a ScheduledJob in the shared TaskScheduler.tasks map and
 * starts a worker thread only for a newly created job. Every read or write of that map in this
 * class happens inside synchronized(TaskScheduler.lock), including cancel and reprioritize.
 * postEvent forwards event maps to Dart on the main thread, and anything thrown inside
 * onMethodCall becomes a channel error instead of escaping.
 */
package com.galmero.gv_native

import android.content.ContentUris
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.camera.core.processing.TaskRunnable
import app.barcode.BarcodeFrameHandler
import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.ScheduledJob
import com.galmero.gv_native.engine.PiecewiseCurve
import com.galmero.gv_native.engine.ProgressNotifier
import com.galmero.gv_native.engine.TaskScheduler
import com.galmero.gv_native.engine.findExportError
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.URI
import kotlin.jvm.internal.Ref

/**
 * Both channels register this instance as their handler as soon as it is built, so one JobPlugin
 * serves the whole messenger.
 */
class JobPlugin(messenger: BinaryMessenger, val context: Context) : MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler {

    val channel: MethodChannel = MethodChannel(messenger, "gv_native/jobs").also {
        it.setMethodCallHandler(this)
    }

    val eventChannel: EventChannel = EventChannel(messenger, "gv_native/job_events").also {
        it.setStreamHandler(this)
    }

    /**
     * Bound to the main looper so postEvent can move events off worker threads before they reach
     * the sink.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Null whenever Dart is not listening; events posted then are silently dropped.
     */
    var eventSink: EventChannel.EventSink? = null

    /**
     * Any Throwable thrown in a branch becomes result.error. It uses the code and message of the
     * ExportError that findExportError finds, or "UNKNOWN" and the throwable's own text.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "media.resolve" -> {
                    val ids =
                        call.argument<List<String>>("assetIds") ?: emptyList()
                    // result is passed to the started thread and not answered here, so the
                    // platform thread is not blocked by media lookups.
                    Thread(TaskRunnable(ids, this, result, 14)).start()
                }

                "jobs.prepare" -> prepare(call, result)
                "jobs.cancel" -> {
                    val id = call.argument<String>("id") ?: ""
                    // notifyAll wakes any thread waiting on the scheduler lock so it can see the
                    // cancelled flag; an unknown id is a no-op and still reports success.
                    synchronized(TaskScheduler.lock) {
                        TaskScheduler.tasks[id]?.cancelled = true
                        TaskScheduler.lock.notifyAll()
                    }; result.success(null)
                }

                "jobs.reprioritize" -> {
                    val id = call.argument<String>("id") ?: ""
                    synchronized(TaskScheduler.lock) {
                        // The priority defaults to 1 and is clamped to 0..2. For example, 5.0
                        // becomes 2.
                        TaskScheduler.tasks[id]?.priority =
                            (call.doubleArgument("priority")?.toInt() ?: 1).coerceIn(0, 2)
                        // Runs under the same lock so the scheduler recomputes running jobs
                        // against the new priority atomically.
                        TaskScheduler.updateRunning()
                    }
                    result.success(null)
                }

                "jobs.transcode" -> transcode(call, result)
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            // A wrapped ExportError anywhere in the cause chain wins over the outer throwable's
            // text.
            val error = findExportError(t)
            result.error(
                error?.code ?: "UNKNOWN", error?.message ?: t.message ?: t.toString(), null
            )
        }
    }

    /**
     * Only the most recent listener is kept; a second onListen replaces the first sink.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Flutter requires sink calls on the platform thread, so off-main callers are posted; the sink
     * is read again when the runnable runs, so a cancel in between drops the event.
     */
    fun postEvent(event: Map<String, Any?>) {
        if (Looper.myLooper() === Looper.getMainLooper()) eventSink?.success(event)
        else handler.post(Runnable { eventSink?.success(event) })
    }

    /**
     * Each branch validates its arguments, throwing ExportError "PLAN" for missing required ones,
     * then submits a job; an unknown kind throws "UNSUPPORTED".
     */
    fun prepare(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id") ?: throw ExportError("PLAN", "没给任务 id", null)
        val kind = call.argument<String>("kind") ?: throw ExportError("PLAN", "没给任务 kind", null)
        // Unlike reprioritize, this value is not clamped here; submitJob clamps it only when it
        // creates a new job.
        val priority = call.doubleArgument("priority")?.toInt() ?: 1
        val out = call.argument<String>("out")
        when (kind) {
            "extractAudio" -> {
                val src = resolveSource(call)
                if (out == null) throw ExportError("PLAN", "抽声音没给 out", null)
                val sampleRate = call.doubleArgument("sampleRate")?.toInt() ?: 44100
                val channels = call.doubleArgument("channels")?.toInt() ?: 2
                val bitrate = call.doubleArgument("bitrate")?.toInt() ?: 128000
                submitJob(
                    id,
                    out,
                    priority,
                    result,
                    ExtractAudioJob(src, this, call, out, sampleRate, channels, bitrate)
                )
            }

            "proxy" -> {
                val src = resolveSource(call)
                if (out == null) throw ExportError("PLAN", "小样没给 out", null)
                val maxShort = call.doubleArgument("maxShort")?.toInt() ?: 1080
                val gop = call.doubleArgument("gop")?.toInt() ?: 10
                val bitrate = call.doubleArgument("bitrate")?.toInt() ?: 10000000
                submitJob(
                    id,
                    out,
                    priority,
                    result,
                    ProxyJob(src, out, maxShort, gop, bitrate)
                )
            }

            "speech" -> {
                val src = resolveSource(call)
                val start = call.doubleArgument("start") ?: 0.0
                val end = call.doubleArgument("end") ?: throw ExportError("PLAN", "人声检测没给 end", null)
                submitJob(id, null, priority, result, SpeechDetectJob(start, end, src))
            }

            "thumbs" -> {
                val src = resolveSource(call)
                // Any numeric type from Dart is accepted; a missing list yields a job with no
                // timestamps rather than an error.
                val times = call.argument<List<Number>>("times")?.map { it.toDouble() } ?: emptyList()
                val maxW = call.doubleArgument("maxW")?.toInt() ?: 240
                val outDir = call.argument<String>("outDir") ?: throw ExportError("PLAN", "缩略图没给 outDir", null)
                submitJob(id, null, priority, result, VideoThumbnailJob(src, maxW, outDir, times))
            }

            "waveform" -> {
                val src = resolveSource(call)
                val start = call.doubleArgument("start") ?: 0.0
                val end = call.doubleArgument("end") ?: throw ExportError("PLAN", "波形没给 end", null)
                val bins = call.doubleArgument("bins")?.toInt() ?: 100
                submitJob(id, null, priority, result, PeaksJob(src, start, end, bins))
            }

            "retime" -> {
                val src = resolveSource(call)
                if (out == null) throw ExportError("PLAN", "曲线声音没给 out", null)
                val inMs = call.doubleArgument("in") ?: 0.0
                // Fractions are truncated, so 1500.9 becomes 1500.
                val durMs = call.doubleArgument("dur")?.toInt() ?: throw ExportError("PLAN", "曲线声音没给 dur", null)
                @Suppress("UNCHECKED_CAST")
                val pts = (call.argument<List<List<Number>>>("pts")
                    ?: throw ExportError("PLAN", "曲线声音没给 pts", null))
                // Each point must be a list of at least two numbers [x, y]; a shorter entry throws
                // IndexOutOfBounds, which onMethodCall reports as "UNKNOWN".
                val curve = PiecewiseCurve(
                    DoubleArray(pts.size) { pts[it][0].toDouble() },
                    DoubleArray(pts.size) { pts[it][1].toDouble() },
                    true,
                )
                submitJob(
                    id, out, priority, result, RetimeAudioJob(src, inMs, durMs, curve, out)
                )
            }

            "reverse" -> {
                val src = resolveSource(call)
                if (out == null) throw ExportError("PLAN", "倒放小样没给 out", null)
                val a = call.doubleArgument("a") ?: 0.0
                val b = call.doubleArgument("b") ?: throw ExportError("PLAN", "倒放小样没给 b", null)
                val maxShort = call.doubleArgument("maxShort")?.toInt() ?: 1080
                val bitrate = call.doubleArgument("bitrate")?.toInt() ?: 10000000
                submitJob(
                    id, out, priority, result, ReverseProxyJob(src, a, b, out, maxShort, bitrate)
                )
            }

            else -> throw ExportError("UNSUPPORTED", "这台手机的剪辑引擎不认识这个任务:$kind", null)
        }
    }

    /**
     * The result only acknowledges submission; it is answered before the job runs, whether the job
     * is new or shared.
     */
    fun submitJob(
        id: String,
        out: String?,
        priority: Int,
        result: MethodChannel.Result,
        action: (ProgressNotifier) -> Any?,
    ) {
        val lastProgressAt = Ref.LongRef()
        val onProgress = BarcodeFrameHandler(lastProgressAt, this, id, 1)
        val resultHandler = JobResultHandler(0, this, id)
        // Written inside the lock and read after it, so the new job can be handed to the worker
        // thread outside the synchronized block.
        val own = Ref.ObjectRef<ScheduledJob>()
        var created = false
        synchronized(TaskScheduler.lock) {
            // A live job writing the same output is shared instead of starting a second one.
            val existing = when {
                out != null -> {
                    // Jobs without an output path are never shared, and a failed or cancelled job
                    // with the same path does not block a new one.
                    TaskScheduler.tasks.values.firstOrNull { it.outputPath == out && !it.failed && !it.cancelled }
                }

                else -> {
                    null
                }
            }
            when {
                existing != null -> {
                    existing.handlers.add(resultHandler)
                    // A joining caller can only lower the shared job's priority number; for
                    // example existing 2 and new 0 leaves 0, existing 0 and new 2 leaves 0.
                    if (priority < existing.priority) {
                        existing.priority = priority; TaskScheduler.updateRunning()
                    }
                }

                else -> {
                    // submitCount gives each new job an increasing sequence number; storing under
                    // id replaces any earlier entry with the same id.
                    own.element = ScheduledJob(
                        id,
                        out,
                        priority.coerceIn(0, 2),
                        TaskScheduler.submitCount++,
                    ).also {
                        it.handlers.add(resultHandler); TaskScheduler.tasks[id] = it
                    }
                    TaskScheduler.updateRunning()
                    created = true
                }
            }
        }
        // The thread starts outside the lock so job setup cannot hold up other channel calls
        // waiting on it.
        if (created) {
            val notifier = ProgressNotifier(own.element, onProgress)
            Thread(JobRunner(own, action, notifier, id), "gv-job-$id").start()
        }
        result.success(null)
    }

    /**
     * Transcodes default to priority 2 where prepare defaults to 1, and only the h264 codec is
     * accepted.
     */
    fun transcode(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id") ?: throw ExportError("PLAN", "没给任务 id", null)
        val src = resolveSource(call)
        val out = call.argument<String>("out") ?: throw ExportError("PLAN", "转码没给 out", null)
        // A range is used only with exactly two entries, for example [1.5, 4] becomes 1.5 to 4.0;
        // any other length means no range.
        val range = call.argument<List<Number>>("range")
            ?.takeIf { it.size == 2 }?.let { it[0].toDouble() to it[1].toDouble() }
        val codec = call.argument<String>("codec") ?: "h264"
        if (codec != "h264") throw ExportError("UNSUPPORTED", "转码只支持 H.264", null)
        val overlay = call.argument<Map<String, Any?>>("overlay")
        // A non-string overlay path is treated as absent.
        val overlayPath = overlay?.get("path") as? String
        val priority = call.doubleArgument("priority")?.toInt() ?: 2
        submitJob(
            id,
            out,
            priority,
            result,
            TranscodeJob(src, out, range, this, call, overlayPath)
        )
    }

    /**
     * Looks up a MediaStore id first as a video, then as an image, returning a map with id,
     * content URI, kind and byte size, or kind "missing" if neither row exists.
     */
    fun queryMediaInfo(id: String, numericId: Long): Map<String, Any?> {
        val resolver = context.contentResolver
        val videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, numericId)
        resolver.query(
            videoUri, arrayOf(MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION), null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val map = hashMapOf<String, Any?>(
                    "id" to id,
                    "url" to videoUri.toString(),
                    "kind" to "file",
                    "bytes" to cursor.getLong(0),
                )
                // Duration is included only when present and positive, so a video row with
                // duration 0 yields a map without durationMs.
                if (!cursor.isNull(1)) {
                    val durationMs = cursor.getLong(1)
                    if (durationMs > 0) {
                        map["durationMs"] = durationMs
                    }
                }
                return map
            }
        }
        // Not a video: fall back to the image collection.
        val imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, numericId)
        resolver.query(imageUri, arrayOf(MediaStore.Images.Media.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    return mapOf(
                        "id" to id,
                        "url" to imageUri.toString(),
                        "kind" to "file",
                        "bytes" to cursor.getLong(0),
                    )
                }
            }
        // Reached when both queries return null or an empty cursor.
        return mapOf("id" to id, "kind" to "missing")
    }

    /**
     * Instance form of the companion extension, for callers that do not import it.
     */
    fun doubleArgument(call: MethodCall, name: String): Double? = call.doubleArgument(name)

    companion object {
        // Accepts any Number, so a Dart int 5 arrives as 5.0; a non-numeric value gives null and
        // the caller's default applies.
        fun MethodCall.doubleArgument(name: String): Double? =
            (argument<Any>(name) as? Number)?.toDouble()

        // Returns a filesystem path for file URIs and any other string unchanged.
        fun resolveSource(call: MethodCall): String {
            val source = call.argument<String>("src") ?: throw ExportError("PLAN", "没给 src", null)
            // Photo-library ids are rejected with code "ASSET", and only the first 48 characters
            // go into the message.
            if (source.startsWith("ph:")) {
                throw ExportError(
                    "ASSET",
                    "安卓不能按相册素材 id 读:${source.take(48)}",
                    null,
                )
            }
            if (source.startsWith("file://")) {
                return try {
                    URI(source).path ?: source.removePrefix("file://")
                } catch (e: Exception) {
                    source.removePrefix("file://")
                }
            }
            return source
        }
    }
}
