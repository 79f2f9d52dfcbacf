/*
 * Runs one export of an EditPlan and reports its outcome as map events through progressCallback.
 * checkFreeSpace estimates the output size from frame count, fps and bitrate and throws if the
 * target directory lacks room, and reportProgress sends progress in thousandths. On error, fail
 * maps the throwable to a stable code, sends one export.error event, deletes the partial output
 * and calls cleanup. cleanup releases frame resources, returns the scheduler's export slot,
 * notifies preview listeners and the plugin, and then calls doneCallback.
 */
package com.galmero.gv_native.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.Transformer
import com.galmero.gv_native.ExportCleanupTask
import com.galmero.gv_native.ExportSwitchTask
import com.galmero.gv_native.GvNativePlugin
import com.galmero.gv_native.PreviewPlayer
import java.io.File
import java.util.regex.Pattern
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * [plan] 的导出任务。[id] 为进度事件 id；[reportProgress] 发 `{type:"export.progress",id,...}`，
 * 失败时发 `{type:"export.error",id,code,message}`。
 */
class GvExporter(
    @JvmField internal val context: Context, @JvmField internal val plan: EditPlan, @JvmField internal val id: String,
    @JvmField internal val progressCallback: (Map<String, Any?>) -> Unit,
    private val plugin: GvNativePlugin, private val doneCallback: () -> Unit,
) {
    /**
     * Main-thread handler; cleanup removes progressTask from this handler, so the poller has to be
     * posted here for that removal to take effect.
     */
    @JvmField internal val handler = Handler(Looper.getMainLooper())

    @JvmField var job: ComposeResult? = null
    @JvmField var progressTask: ExportProgressPoller? = null
    @JvmField var transformer: Transformer? = null
    /**
     * Set by fail so that a second failure is ignored.
     */
    @JvmField var finished = false
    @JvmField var composedAt = 0L
    /**
     * Volatile so that a write from one thread is seen by reads on another.
     */
    @JvmField @Volatile var cancelled = false
    val startedAt = SystemClock.elapsedRealtime()
    @JvmField var lastReportAt = 0L
    @JvmField var framesDoneAt = 0L
    @JvmField var lastPercent = -1
    @JvmField @Volatile var peakMemoryKb = 0L

    /** 估算导出所需空间，输出目录可用空间不足时抛 [InsufficientStorageException]。 */
    @Throws(InsufficientStorageException::class)
    fun checkFreeSpace() {
        // Total duration comes from the frame count that FrameIndex derives from segment durations
        // and transitions; for example, 300 frames at 30 fps gives 10000 ms.
        val durations = plan.segments.map { it.dur }
        val output = plan.output
        val durationMs = FrameIndex(durations, plan.transitions, output.fps).frameCount() * 1000.0 / output.fps
        var bitrate = output.bitrate
        // With no positive configured bitrate, an estimate is used that grows linearly with the
        // scaled pixel count and with fps.
        if (bitrate <= 0) {
            bitrate = (8000000 * (plan.scaledWidth.toDouble() * plan.scaledHeight / 2.0736E6) * output.fps / 30).toInt()
        }
        // The requirement is a per-minute term plus the encoded size (bitrate plus 192000 bits per
        // second, converted to bytes with a 1% margin), and that size is multiplied by 2.1.
        val required = (durationMs * 1.11149056E7 / 60000.0 +
            ((bitrate + 192000.0) * durationMs / 1000.0 / 8.0 * 1.01).toLong() * 2.1).toLong()
        // Output with no parent directory falls back to the cache directory; mkdirs lets StatFs
        // query a path that exists.
        val dir = File(output.path).parentFile ?: context.cacheDir
        dir.mkdirs()
        // If StatFs cannot be queried, available space counts as unlimited, so the check passes.
        val available = try {
            StatFs(dir.path).availableBytes
        } catch (e: Exception) {
            Long.MAX_VALUE
        }
        if (available < required) {
            throw InsufficientStorageException(required)
        }
    }

    /** 任务结束后释放资源并通知完成 */
    fun cleanup() {
        // Stops further progress polls, detaches the frame callback and recycles frames before
        // dropping the transformer.
        progressTask?.let(handler::removeCallbacks)
        job?.frames?.onFrameDrawn = null; job?.frames?.recycle(); transformer = null
        // Only the exporter still registered as exportingId frees the slot and takes a snapshot of
        // the listeners; posting happens after the lock is released.
        val listeners = synchronized(TaskScheduler.lock) {
            if (TaskScheduler.exportingId == id) {
                TaskScheduler.exportingId = null
                TaskScheduler.updateRunning()
                TaskScheduler.listeners.toList()
            } else null
        }
        if (listeners != null) {
            for (listener in listeners) {
                // Listeners that are not a PreviewPlayer fail the cast and are skipped silently.
                runCatching {
                    val player = listener as PreviewPlayer
                    player.mainHandler.post(ExportSwitchTask(5, player, false))
                }
            }
        }
        plugin.mainHandler.post(ExportCleanupTask(plugin, id, 1)); doneCallback.invoke()
    }

    /** 以错误码与文案上报失败（只报一次），删除不完整输出并清理。 */
    fun fail(e: Throwable) {
        // Runs at most once; later calls, such as from a second error, return immediately.
        if (finished) return
        finished = true
        val exportError = findExportError(e)
        // Order matters: a storage shortage wins, then an ExportError from findExportError, then
        // Media3 error codes (for example, errorCode 3002 maps to DECODE); anything else is
        // UNKNOWN.
        val (c, msg) = when {
            e is InsufficientStorageException -> "NO_SPACE" to "手机存储空间不够了"
            exportError != null -> exportError.code to exportError.message
            e is ExportException -> when (e.errorCode) {
                2000, 2008 -> "ASSET"
                5001, 6001 -> "RENDER"
                2005, 2006 -> "ASSET"
                3001, 3002, 3003 -> "DECODE"
                4001, 4002, 4003, 7001, 7002, 7003 -> "ENCODE"
                else -> "UNKNOWN"
            } to (e.message ?: "导出失败")
            else -> "UNKNOWN" to (e.message ?: "导出失败")
        }
        // Cancellations are not logged as errors.
        if (c != "CANCELLED") Log.e("GvExporter", "导出失败", e)
        val event = HashMap<String, Any>()
        event["type"] = "export.error"
        event["id"] = id
        event["code"] = c
        event["message"] = msg
        if (e is InsufficientStorageException) event["need"] = e.requiredBytes
        // ASSET/HDR 错误：沿异常链（最多 8 层）从消息中解析出错段序号，并附上该段的源
        if (c == "ASSET" || c == "HDR") {
            var cause: Throwable? = e
            var depth = 0
            var segIndex: Int? = null
            // Walks at most 8 causes; a message containing "[seg 3]" yields index 3, and an index
            // outside plan.segments is dropped.
            while (cause != null && depth < 8) {
                val matcher = segmentPattern.matcher(cause.message ?: "")
                if (matcher.find(0)) {
                    segIndex = (matcher.group(1) ?: "").toInt()
                    break
                }
                cause = cause.cause
                depth++
            }
            val segments = plan.segments
            val seg = segIndex?.takeIf { it >= 0 && it < segments.size }
            if (seg != null) {
                event["seg"] = seg
                // Prefers srcKey over the file path; src is left out when both are null.
                val src = segments[seg].srcKey ?: segments[seg].path
                if (src != null) event["src"] = src
            }
        }
        // The error event goes out before the partial file is deleted and before cleanup notifies
        // others.
        progressCallback.invoke(event)
        // 删除不完整输出文件
        File(plan.output.path).let { if (it.exists()) it.delete() }
        cleanup()
    }

    /** 上报进度（[done] / 1000）与当前阶段 */
    fun reportProgress(done: Int, stage: String) {
        // done is in thousandths of total; for example, 250 means 25%.
        val event = mapOf(
            "type" to "export.progress",
            "id" to id,
            "done" to done,
            "total" to 1000,
            "stage" to stage,
        )
        progressCallback.invoke(event)
    }

    companion object {
        /**
         * One worker thread, so submitted jobs run one at a time in submission order.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }

        /** 从异常消息中匹配出错段序号（第 1 组） */
        val segmentPattern: Pattern = Pattern.compile("\\[seg (\\d+)\\]")
    }
}
