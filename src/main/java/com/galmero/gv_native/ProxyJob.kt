/*
 * Transcodes a source into a proxy mp4 by calling VideoTranscoder in a fixed order (input,
 * encoder, program, muxer, transcode). It then checks keyframe spacing, appends a sample table and
 * renames the part file into place. It returns the displayed size, a duration taken from the
 * sample times, a measured frame rate, the first timestamp and whether the source was not HDR. On
 * any failure the part file is deleted and the error rethrown, and the transcoder is released
 * either way.
 */
package com.galmero.gv_native

import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.MediaUtils
import com.galmero.gv_native.engine.ProgressNotifier
import com.galmero.gv_native.engine.VideoTranscoder
import java.io.File
import kotlin.math.roundToInt

/**
 * 把一段视频编成小样 mp4，并把样本表写进文件（见 [MediaUtils.appendSampleTable]）。
 *
 * invoke 的参数是 [ProgressNotifier]，透传给 [VideoTranscoder]。
 */
internal class ProxyJob(
    private val sourcePath: String,
    private val outputPath: String,
    private val maxShort: Int,
    private val gop: Int,
    private val bitrate: Int,
) : (ProgressNotifier) -> Map<String, Any?> {
    override fun invoke(notifier: ProgressNotifier): Map<String, Any?> {
        val transcoder = VideoTranscoder(sourcePath, outputPath, maxShort, gop, bitrate, notifier)
        // 先写进 .part，全部成功后才改名成结果文件；中途任何失败都删掉 .part。
        val partialFile = File("$outputPath.part")
        try {
            // The parent directory is created first so that the part file and the later rename
            // have somewhere to go.
            File(outputPath).parentFile?.mkdirs()
            transcoder.prepareInput()
            transcoder.prepareEncoder()
            transcoder.prepareProgram()
            transcoder.openMuxer(partialFile)
            transcoder.transcode()
            // stop finalizes the mp4. It must come before the sample table is appended and before
            // the rename.
            transcoder.muxer!!.stop()
            transcoder.muxer!!.release()
            transcoder.muxer = null
            // An empty presentation list means no frame came out, and the job fails before any
            // table is built.
            if (transcoder.presentationTimes.isEmpty()) throw ExportError("ENCODE", "小样一帧都没出", null)
            val mapped = MediaUtils.buildSampleTable(
                transcoder.presentationTimes.toLongArray(),
                transcoder.keyFlags.toBooleanArray(),
            )
            // 关键帧密度：相邻关键帧的最大帧距不能超过 keyFrameInterval * 2 + 2。
            val keys = mapped.keyFlags
            var maxGap = 0; var gap = 0
            // gap counts frames since the last keyframe, including it. With flags T,F,F,T the
            // result is 3. Frames before the first keyframe count too. With an interval of 30 the
            // limit is 62.
            for (k in keys) { if (k) gap = 0; gap++; maxGap = maxOf(maxGap, gap) }
            // Example: with a keyframe interval of 30, a gap of 63 frames fails the job.
            if (maxGap > transcoder.keyFrameInterval * 2 + 2) {
                throw ExportError("ENCODE", "编码器没按要求出关键帧(最长隔 $maxGap 帧)", null)
            }
            // The sample table is appended only after the keyframe check passes, so a rejected
            // proxy never gets one.
            MediaUtils.appendSampleTable(partialFile, mapped)
            // The old output is deleted first so the rename does not collide with an existing
            // file.
            File(outputPath).also { it.delete(); if (!partialFile.renameTo(it)) throw ExportError("ENCODE", "小样写不进缓存目录", null) }
            // 旋转 90/270 度时宽高互换。
            val rot = transcoder.rotationDegrees
            // Any other rotation keeps the encoded width and height as reported.
            val swapped = rot == 90 || rot == 270
            // 首尾样本的时间跨度（微秒）。
            val frameCount = mapped.ptsUs.size
            val mappedSpanUs = if (frameCount > 1) mapped.ptsUs[frameCount - 1] - mapped.ptsUs[0] else 0L
            // 相邻帧的平均间隔（微秒）。
            val meanIntervalUs = mappedSpanUs.toDouble() / (frameCount - 1).coerceAtLeast(1)
            // Example: 31 frames over 1,000,000 µs average 33,333.3 µs apart. A single frame falls
            // back to one second divided by the transcoder's frame rate.
            val frameIntervalUs = if (frameCount > 1) meanIntervalUs else 1_000_000.0 / transcoder.frameRate
            val pw = if (swapped) transcoder.outHeight else transcoder.outWidth
            val ph = if (swapped) transcoder.outWidth else transcoder.outHeight
            // Example: 31 frames spanning 1,000,000 µs give 30 fps. With one frame or a zero span,
            // transcoder.frameRate is used.
            val fps = if (frameCount > 1 && mappedSpanUs > 0) (frameCount - 1) * 1_000_000.0 / mappedSpanUs else transcoder.frameRate
            // Example: a span of 1,000,000 µs plus an interval of 33,333.3 µs reports ms as 1033.
            // firstPtsMs keeps fractions of a millisecond.
            return mapOf(
                "path" to outputPath,
                "w" to pw,
                "h" to ph,
                // 时长 = 首尾样本跨度再加一个平均帧间隔。
                "ms" to ((frameIntervalUs + mappedSpanUs.toDouble()) / 1000.0).roundToInt(),
                "fps" to fps,
                // 首个样本的时刻（毫秒）。
                "firstPtsMs" to mapped.ptsUs[0] / 1000.0,
                "sdr" to !transcoder.isHdr,
            )
        } catch (e: Throwable) {
            // Catches Throwable, cancellation included, and rethrows it after the partial file is
            // gone.
            partialFile.delete()
            throw e
        } finally {
            // 无论成败都释放编码链。
            transcoder.releaseAll()
        }
    }
}
