/*
 * Runs as a job action. It reads start and end in ms from the call, decodes the whole asset and
 * cuts that span, then resamples, downmixes and encodes to outputPath as asked. Cancellation is
 * checked once, after the cut, and progress goes to 0.5 before encoding and to 1 after it.
 */
package com.galmero.gv_native

import com.galmero.gv_native.engine.AudioEncoder
import com.galmero.gv_native.engine.AudioMixer
import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.MediaUtils
import com.galmero.gv_native.engine.ProgressNotifier
import io.flutter.plugin.common.MethodCall
import java.io.File
import kotlin.math.roundToInt

/** 单片音频"导出到文件"批：
 *  按裁剪区间解码→可选重采样、单声道→编码到指定路径,返回路径和毫秒。 */
class ExtractAudioJob(
  private val path: String,
  private val argReader: JobPlugin,
  private val call: MethodCall,
  private val outputPath: String,
  private val sampleRate: Int,
  private val channels: Int,
  private val bitrate: Int
) : (ProgressNotifier) -> Map<String, Any?> {
  override fun invoke(notifier: ProgressNotifier): Map<String, Any?> {
    val startMs = argReader.doubleArgument(call, "start") ?: 0.0
    // 不带 end 表示到结尾
    val endMs = argReader.doubleArgument(call, "end")
    val audio = AudioMixer.decodeAudio(path)
      ?: throw ExportError("ASSET", "素材里没有声音", null)
    // a is a frame index clamped to 0..frameCount, so a start past the end gives an empty segment.
    val a = MediaUtils.millisToSamples(startMs).toInt().coerceIn(0, audio.frameCount())
    // A missing end means the last point; end is never before start.
    val b = (endMs?.let { MediaUtils.millisToSamples(it).toInt() } ?: audio.frameCount()).coerceIn(a, audio.frameCount())
    // 截出裁剪区间并重采样到目标率
    var seg = audio.coords.copyOfRange(a * 2, b * 2)
    notifier.checkCancelled()
    if (sampleRate != 44100) {
      seg = AudioMixer.resample(seg, 44100, sampleRate)
    }
    // 单声道 = 左右取平均
    val out = if (channels == 1) FloatArray(seg.size / 2) { ((seg[2 * it] + seg[2 * it + 1]) / 2f) } else seg
    notifier.report(0.5)
    AudioEncoder.encodeToFile(File(outputPath), out, sampleRate, channels, bitrate, notifier)
    notifier.report(1.0)
    // Duration comes from the point count before resampling, at 44100 per second: 66150 points
    // give 1500 ms.
    return mapOf("path" to outputPath, "ms" to ((b - a) * 1000.0 / 44100).roundToInt())
  }
}
