/*
 * Decodes the whole asset, then builds the output in 1024-frame blocks placed 512 frames apart.
 * Each block's center comes from mapping output time through the envelope, and a search near it
 * picks the source window that best continues the previous block. The block, weighted by hann, is
 * added into a double buffer. The buffer is clamped and encoded as 44100 Hz stereo; progress
 * climbs to 0.8 across the blocks and reaches 1 after encoding.
 */
package com.galmero.gv_native

import com.galmero.gv_native.engine.AudioEncoder
import com.galmero.gv_native.engine.AudioMixer
import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.PiecewiseCurve
import com.galmero.gv_native.engine.ProgressNotifier
import com.galmero.gv_native.engine.WindowCorrelation
import java.io.File
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * 把素材的声音按 [envelope] 给出的时间映射重新铺排（WSOLA），渲成 44.1kHz 立体声写进 [outputPath]。
 *
 * [envelope] 把输出里的时刻（毫秒）映射成素材里相对 [offsetMs] 的时刻（毫秒）；输出总长 [lengthMs] 毫秒。
 *
 * invoke 的参数是 [ProgressNotifier]，用来检查取消和上报进度。
 */
internal class RetimeAudioJob(
    private val sourcePath: String,
    private val offsetMs: Double,
    private val lengthMs: Int,
    private val envelope: PiecewiseCurve,
    private val outputPath: String,
) : (ProgressNotifier) -> Map<String, Any?> {
    override fun invoke(progress: ProgressNotifier): Map<String, Any?> {
        val audio = AudioMixer.decodeAudio(sourcePath) ?: throw ExportError("ASSET", "素材里没有声音", null)
        // WSOLA：每块 1024 帧、步长 512，在目标位置附近找与上一块衔接最好的素材位置。
        val blockSize = 1024
        val hop = 512
        val hann = WindowCorrelation.hannWindow
        val assetPts = audio.frameCount()
        // 毫秒换成 44.1kHz 下的帧数：非负整数毫秒走精确整数运算，其余四舍五入。
        val wholeMs = offsetMs.toLong()
        // Integer milliseconds round half up exactly: 10 ms becomes (4410 + 5) / 10 = 441 frames.
        // Others use floor(x × 44.1 + 0.5), so 12.5 ms becomes 551.
        val offset = (if (offsetMs >= 0.0 && wholeMs.toDouble() == offsetMs) (wholeMs * 441L + 5) / 10 else floor(offsetMs * 44.1 + 0.5).toLong()).toInt()
        val lengthD = lengthMs.toDouble()
        val assetPcm = audio.coords
        val rate = 44100.0
        // Example: a lengthMs of 1500 gives 66150 output frames.
        val outFrames = (lengthD * rate / 1000.0).roundToInt()
        // One extra frame of room holds the last block's tail. The ×2 is for interleaved stereo.
        val buf = DoubleArray((outFrames + blockSize) * 2)
        var block = 0
        // Int.MIN_VALUE means no previous block, so the first block takes centerPos - hop without
        // searching.
        var prevSrc = Int.MIN_VALUE
        while (true) {
            // With 66150 output frames, blocks 0 through 129 run, and the last one starts at frame
            // 66048.
            val outPos = block * hop
            if (outPos >= outFrames) break
            // The envelope is sampled one hop into the block, so the 1024-frame block is centered
            // on the mapped position.
            val centerPos = (envelope.evaluate((outPos + hop) * 1000.0 / rate, lengthD) * rate / 1000.0).roundToInt() + offset
            var srcPos = centerPos - hop
            if (prevSrc != Int.MIN_VALUE) {
                // target is the source position one hop after the previous block, where an
                // unbroken continuation would start.
                val target = prevSrc + hop
                var bestScore = Double.NEGATIVE_INFINITY
                // Coarse search every 4 frames across [centerPos-896, centerPos-128], then a ±4
                // fine search around the best candidate.
                for (cand in centerPos - 896..centerPos - 128 step 4) {
                    val z = WindowCorrelation.normalizedCorrelation(target, assetPts, cand, assetPcm)
                    // Only a strictly higher score replaces the best, so the earliest candidate
                    // wins ties.
                    if (z > bestScore) {
                        srcPos = cand
                        bestScore = z
                    }
                }
                // bestScore carries over from the coarse pass, so the fine pass moves only on a
                // strictly better score.
                for (pos in srcPos - 4..srcPos + 4) {
                    val z = WindowCorrelation.normalizedCorrelation(target, assetPts, pos, assetPcm)
                    if (z > bestScore) {
                        srcPos = pos
                        bestScore = z
                    }
                }
            }
            for (j in 0 until blockSize) {
                val srcI = srcPos + j
                // Positions outside the asset are skipped and contribute silence.
                if (srcI >= 0 && srcI < assetPts) {
                    // 第一块的前半段没有前一块可叠，直接取原值。
                    val w = if (block == 0 && j < hop) 1.0 else hann[j]
                    val outIdx = (outPos + j) * 2
                    // Adding into the buffer blends this block with the overlapping half of the
                    // previous one.
                    buf[outIdx] = assetPcm[srcI * 2] * w + buf[outIdx]
                    buf[outIdx + 1] = assetPcm[srcI * 2 + 1] * w + buf[outIdx + 1]
                }
            }
            block++
            if (block % 64 == 0) {
                // Every 64 blocks, cancellation is checked and progress is set. For example, block
                // 64 of 66150 frames reports 64 × 512 / 66150 × 0.8, about 0.40.
                progress.checkCancelled()
                progress.report(block * 512.0 / outFrames * 0.8)
            }
            // The chosen srcPos, whether searched or not, is the reference for the next block's
            // search.
            prevSrc = srcPos
        }
        // Only outFrames frames are kept, which drops the tail room, and every value is clamped to
        // [-1, 1].
        val fl = FloatArray(outFrames * 2) { buf[it].toFloat().coerceIn(-1.0f, 1.0f) }
        AudioEncoder.encodeToFile(File(outputPath), fl, 44100, 2, 192_000, progress)
        progress.report(1.0)
        return mapOf("path" to outputPath, "ms" to lengthMs)
    }
}
