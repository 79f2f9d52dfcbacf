/*
 * Reads decoded audio as interleaved stereo frames taken to run at 44100 per second and averages
 * each frame to mono. Non-overlapping windows are judged independently, with cancellation checked
 * after each one, and the returned map holds a single ratio.
 */
package com.galmero.gv_native

import com.galmero.gv_native.engine.AudioMixer
import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.MediaUtils
import com.galmero.gv_native.engine.ProgressNotifier
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

/** 人声检测批：每 1 秒窗口算 300–3400 Hz 带通滤波后的能量占总能量的比例,
 *  占比超过 0.6 且音量高于 -40 dB 的窗口记为人声。
 *  返回人声窗口比例 speech,取值 0~1。 */
class SpeechDetectJob(
  private val startMs: Double,
  private val endMs: Double,
  private val path: String
) : (ProgressNotifier) -> Map<String, Any?> {
  override fun invoke(notifier: ProgressNotifier): Map<String, Any?> {
    val audio = AudioMixer.decodeAudio(path)
      ?: throw ExportError("ASSET", "素材里没有声音", null)
    val a = MediaUtils.millisToSamples(startMs).toInt().coerceIn(0, audio.frameCount())
    val b = MediaUtils.millisToSamples(endMs).toInt().coerceIn(a, audio.frameCount())
    // 带通双二阶滤波器系数：中心频率取 300 与 3400 Hz 的几何平均,带宽按倍频程
    val centerHz = sqrt(1.02e6)
    // 11.333... equals 3400/300, giving the band width in octaves; 6.283185307179586 is 2π, so w0
    // is the centre frequency in radians per sample.
    val bandwidthOct = ln(11.333333333333334) / ln(2.0)
    val w0 = centerHz * 6.283185307179586 / 44100
    val sinW0 = sin(w0)
    val alpha = sinh(ln(2.0) / 2 * bandwidthOct * w0 / sin(w0)) * sinW0
    val a0 = 1.0 + alpha
    // This is a band-pass biquad normalised by a0 whose b1 term is zero, which is why the loop
    // uses only x and x2 on the input side.
    val b0 = alpha / a0
    val b2 = -alpha / a0
    val a1 = cos(w0) * -2 / a0
    val a2 = (1.0 - alpha) / a0
    var windows = 0
    var voiced = 0
    var start = a
    // 每窗口 1 秒,剩余不足半秒则停止;每个窗口重置滤波器状态
    while (start + 22050 <= b) {
      val next = start + 44100
      val end = minOf(b, next)
      var energy = 0.0
      var x1 = 0.0
      var x2 = 0.0
      var y1 = 0.0
      var y2 = 0.0
      var filtered = 0.0
      var k = start
      while (k < end) {
        val x = (audio.coords[2 * k] + audio.coords[2 * k + 1]) / 2.0
        val y = x2 * b2 + b0 * x - a1 * y1 - y2 * a2
        energy = x * x + energy
        filtered = y * y + filtered
        k++
        y2 = y1
        y1 = y
        x2 = x1
        x1 = x
      }
      val n = maxOf(1, end - start)
      // The 1e-12 keeps log10 finite on silent windows.
      val db = log10(energy / n + 1e-12) * 10
      windows++
      if (energy > 0.0 && filtered / energy > 0.6 && db > -40.0) voiced++
      notifier.checkCancelled()
      start = next
    }
    // A range shorter than half a second gives no windows and a ratio of 0.
    val ratio = if (windows != 0) voiced.toDouble() / windows else 0.0
    return mapOf("speech" to ratio)
  }
}
