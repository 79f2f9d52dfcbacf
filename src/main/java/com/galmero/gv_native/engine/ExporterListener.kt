/*
 * Turns the transformer's completion or failure into the exporter's final outcome. On completion
 * it marks the exporter finished, works out stage timings from the timestamps the exporter holds,
 * and reads the written file back for codec, size and frame rate. It then sends one export.done
 * map through progressCallback before calling cleanup. A failure goes straight to exporter.fail.
 * exporter.job must be set by then, and the timings assume startedAt, composedAt and framesDoneAt
 * mark successive stages.
 */
package com.galmero.gv_native.engine

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlin.math.min
import kotlin.math.roundToInt

class ExporterListener(
    val exporter: GvExporter,
) : Transformer.Listener {

    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        // The finished flag turns a repeated completion call into a no-op, so only one done event
        // is sent.
        if (exporter.finished) {
            return
        }

        exporter.finished = true

        val job = exporter.job!!
        val plannedFrames = job.frames.frameMap.frameCount()

        // A reported frame count of zero falls back to the planned count from the frame map.
        val frameCount = if (exportResult.videoFrameCount > 0) exportResult.videoFrameCount else plannedFrames
        val now = SystemClock.elapsedRealtime()
        // When the end of the frame stage was never stamped, it is set to now, which makes the mux
        // time zero.
        if (exporter.framesDoneAt == 0L) exporter.framesDoneAt = now

        // Progress is reported as 1000 for the mux stage before the done map goes out.
        exporter.reportProgress(1000, "mux")
        val muxElapsedMs = (now - exporter.framesDoneAt).toInt()

        // The three stage times add up to the total. Audio runs from startedAt to composedAt,
        // video from composedAt to framesDoneAt, and mux from framesDoneAt to now.
        val totalMs = (now - exporter.startedAt).toInt()
        val audioMs = (exporter.composedAt - exporter.startedAt).toInt()
        val videoMs = (exporter.framesDoneAt - exporter.composedAt).toInt()

        val writtenInfo = extractWrittenInfo(frameCount)

        // Integer division truncates, so 1,536,000 KB gives 1500 MB.
        val peakMemMB = (exporter.peakMemoryKb / 1024).toInt()
        // shortSide is the smaller side, for example 1920x1080 gives 1080 and a 700 MB budget. It
        // is 0 when the file could not be read back.
        val shortSide = min(
            writtenInfo["w"] as? Int ?: 0,
            writtenInfo["h"] as? Int ?: 0
        )
        val budgetMB = if (shortSide > 1080) 1200 else 700

        val done = HashMap<String, Any?>().apply {
            put("type", "export.done")
            put("id", exporter.id)
            put("path", exporter.plan.output.path)
            put("frames", frameCount)
            // The duration uses the planned frame count, not the written one, so 90 frames at 30
            // fps give 3000 ms.
            put("ms", Math.round(plannedFrames * 1000.0 / exporter.plan.output.fps).toInt())
            put(
                "elapsed_ms",
                mapOf(
                    "total" to totalMs,
                    "audio" to audioMs,
                    "video" to videoMs,
                    "mux" to muxElapsedMs
                )
            )
            put("gain_db", job.gainDb)
            put("notes", job.notes)
            // Loudness is left out of the map when it is infinite or NaN.
            if (!job.lufs.isInfinite() && !job.lufs.isNaN()) {
                put("lufs", job.lufs)
            }
            put("written", writtenInfo)
            put("peakMemMB", peakMemMB)
            put("diag", mapOf(
                "peakMB" to peakMemMB,
                "budgetMB" to budgetMB,
                "chunkFallback" to false)
            )
        }
        Log.i(
            "GvExporter",
            "导出完成 $frameCount 帧 ${now - exporter.startedAt}ms 编码器 ${exportResult.videoEncoderName} / ${exportResult.audioEncoderName} 写出 ${done["written"]}"
        )

        // cleanup runs only after the done map has been delivered.
        exporter.progressCallback(done)
        exporter.cleanup()
    }

    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException,
    ) {
        exporter.fail(exportException)
    }

    // 读回成片第一条视频轨的编码、尺寸和帧率
    private fun extractWrittenInfo(frameCount: Int): Map<String, Any?> {
        val videoFile = exporter.plan.output.path

        val extractor = MediaExtractor()

        return try {
            extractor.setDataSource(videoFile)

            // Only the first track whose MIME type starts with video/ is read, and later tracks
            // are ignored.
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME)

                if (mime != null && mime.startsWith("video/")) {
                    val rotate = if (fmt.containsKey(MediaFormat.KEY_ROTATION)) {
                        fmt.getInteger(MediaFormat.KEY_ROTATION)
                    } else {
                        0
                    }

                    var width = fmt.getInteger(MediaFormat.KEY_WIDTH)

                    var height = fmt.getInteger(MediaFormat.KEY_HEIGHT)

                    //横竖颠倒了
                    if (rotate % 180 == 90) {
                        val temp = width
                        width = height
                        height = temp
                    }

                    val duration = if (fmt.containsKey(MediaFormat.KEY_DURATION)) {
                        fmt.getLong(MediaFormat.KEY_DURATION)
                    } else {
                        0L
                    }

                    // Duration is in microseconds, so 300 frames over 10,000,000 us gives 30 fps.
                    // Without a duration, the planned fps is used.
                    val fps = if (duration > 0) {
                        (frameCount * 1_000_000.0 / duration).roundToInt()
                    } else {
                        exporter.plan.output.fps
                    }

                    // Known types map to short names, and any other type keeps the part after
                    // video/, such as av01 for video/av01.
                    val codec = when (mime) {
                        MediaFormat.MIMETYPE_VIDEO_HEVC -> {
                            "hevc"
                        }

                        MediaFormat.MIMETYPE_VIDEO_AVC -> {
                            "h264"
                        }

                        else -> {
                            mime.removePrefix("video/")
                        }
                    }

                    return mapOf(
                        "codec" to codec,
                        "w" to width,
                        "h" to height,
                        "fps" to fps,
                    )
                }
            }
            // A file with no video track gives the same empty result as a read failure: a null
            // codec and zero size and fps.
            mapOf(
                "codec" to null,
                "w" to 0,
                "h" to 0,
                "fps" to 0
            )
        } catch (e: Exception) {
            Log.w("GvExporter", "读不回成片规格", e)
            mapOf(
                "codec" to null,
                "w" to 0,
                "h" to 0,
                "fps" to 0
            )
        } finally {
            // Release runs on every path, including the early return from inside the loop.
            extractor.release()
        }
    }
}
