/*
 * Decodes the audio at path and reduces the clamped range from startMs to endMs into count values,
 * each the loudest absolute sample in its slice, returned under "peaks"; coords holds interleaved
 * left and right samples per frame.
 */
package com.galmero.gv_native

import com.galmero.gv_native.engine.AudioMixer
import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.MediaUtils
import com.galmero.gv_native.engine.ProgressNotifier
import kotlin.math.abs

/** 取波形峰值批 */
class PeaksJob(
  private val path: String,
  private val startMs: Double,
  private val endMs: Double,
  private val count: Int
) : (ProgressNotifier) -> Map<String, Any?> {
  override fun invoke(notifier: ProgressNotifier): Map<String, Any?> {
    val audio = AudioMixer.decodeAudio(path)
      ?: throw ExportError("ASSET", "素材里没有声音", null)
    val a = MediaUtils.millisToSamples(startMs).toInt().coerceIn(0, audio.frameCount())
    val b = MediaUtils.millisToSamples(endMs).toInt().coerceIn(a, audio.frameCount())
    val n = count.coerceIn(1, 100_000)
    val peaks = DoubleArray(n)
    val total = maxOf(1, b - a)
    for (i in 0 until n) {
      // Slices split the range evenly using Long arithmetic and are at least one frame wide; for
      // example total 1000 and n 4 gives frames a to a+250, a+250 to a+500, and so on.
      val from = a + (total.toLong() * i / n).toInt()
      val to = minOf(audio.frameCount(), maxOf(from + 1, a + (total.toLong() * (i + 1) / n).toInt()))
      var mx = 0.0f
      // 逐样本取峰值(每个点取 maxOf(|L|,|R|))
      var k = from
      while (k < to) {
        val l = abs(audio.coords[2 * k])
        val r = abs(audio.coords[2 * k + 1])
        val v = maxOf(l, r)
        mx = maxOf(mx, v)
        k++
      }
      peaks[i] = mx.toDouble().coerceIn(0.0, 1.0)
      if (i % 1000 == 999) notifier.checkCancelled()
    }
    return mapOf("peaks" to peaks.toList())
  }
}
