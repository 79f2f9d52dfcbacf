/*
 * Works in two passes: a MediaExtractor walks the first video track to collect every sample
 * timestamp and read its rotation, then a MediaMetadataRetriever decodes one frame per requested
 * time, snapped to one of those timestamps. Each frame is rotated when needed, scaled, written and
 * recycled before the next, with cancellation checked and progress reported per image.
 */
package com.galmero.gv_native

import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.MediaUtils
import com.galmero.gv_native.engine.ProgressNotifier
import kotlin.math.roundToInt

/** 视频缩略图批：按给定时间点（毫秒）取时间不超过该点的最近一帧，
 *  按旋转角度纠正、等比缩放后写成 JPEG，返回各文件路径。 */
class VideoThumbnailJob(
  private val path: String,
  private val maxWidth: Int,
  private val outputDir: String,
  private val times: List<*>,
) : (ProgressNotifier) -> Map<String, Any?> {
  override fun invoke(notifier: ProgressNotifier): Map<String, Any?> {
    val extractor = android.media.MediaExtractor()
    val sampleTimes = ArrayList<Long>()  // 视频轨每个样本的 PTS（微秒）
    var rotDeg = 0
    try {
      if (path.startsWith("content://")) extractor.setDataSource(
        MediaUtils.appContext ?: throw ExportError("ASSET", "引擎还没初始化,读不了相册素材", null),
        android.net.Uri.parse(path), null
      )
      else extractor.setDataSource(path)
      for (i in 0 until extractor.trackCount) {
        val fmt = extractor.getTrackFormat(i)
        if (fmt.getString(android.media.MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
          extractor.selectTrack(i); if (fmt.containsKey(android.media.MediaFormat.KEY_ROTATION)) rotDeg = fmt.getInteger(android.media.MediaFormat.KEY_ROTATION); break
        }
      }
      var pts = extractor.sampleTime
      // sampleTime turns negative once samples run out, and a false advance() also ends the walk.
      while (pts >= 0) { sampleTimes.add(pts); if (!extractor.advance()) break; pts = extractor.sampleTime }
    } catch (ex: Exception) { throw ExportError("ASSET", "素材打不开:${ex.message}", ex) }
    finally { extractor.release() }
    if (sampleTimes.isEmpty()) throw ExportError("ASSET", "素材里没有画面", null)
    // Timestamps are not guaranteed to be ascending in read order, and indexOfLast below relies on
    // ascending order.
    sampleTimes.sort()

    val retriever = android.media.MediaMetadataRetriever()
    val dir = java.io.File(outputDir); dir.mkdirs()
    val paths = ArrayList<String>()
    try {
      if (path.startsWith("content://")) retriever.setDataSource(
        MediaUtils.appContext ?: throw ExportError("ASSET", "引擎还没初始化,读不了相册素材", null),
        android.net.Uri.parse(path)
      ) else retriever.setDataSource(path)
      for ((i, t) in times.withIndex()) {
        val ms = (t as Number).toDouble()
        notifier.checkCancelled()
        // 取时间不超过该点的最近一个样本点
        var idx = sampleTimes.indexOfLast { it <= (1000 * ms).toLong() }
        // Example: with samples at 0, 33333 and 66666 µs, a request at 50 ms picks 33333, while a
        // request before the first sample falls back to index 0.
        if (idx < 0) idx = 0
        val full = retriever.getFrameAtTime(sampleTimes[idx], android.media.MediaMetadataRetriever.OPTION_CLOSEST)
          ?: throw ExportError("DECODE", "第 ${i + 1} 张缩略图取不出来", null)
        // 按视频自身旋转角度纠正
        val rotated = if (rotDeg % 180 == 90 && full.width > full.height) {
          // Rotation runs only for quarter-turn angles such as 90 or 270 and only on a landscape
          // frame, so a frame that is already portrait is kept as is.
          val m = android.graphics.Matrix(); m.setRotate(rotDeg.toFloat())
          val b = android.graphics.Bitmap.createBitmap(full, 0, 0, full.width, full.height, m, true)
          if (b !== full) full.recycle(); b
        } else full
        // 等比缩到宽度不超过 maxWidth
        val bmp = if (rotated.width > maxWidth) {
          // For example, 1920x1080 with maxWidth 320 becomes 320x180; the source is recycled only
          // when a new bitmap was returned.
          val h = (rotated.height.toDouble() * maxWidth / rotated.width).roundToInt().coerceAtLeast(1)
          val s = android.graphics.Bitmap.createScaledBitmap(rotated, maxWidth, h, true)
          if (s !== rotated) rotated.recycle(); s
        } else rotated
        // 写 JPEG 到结果目录，返回路径
        val out = java.io.File(dir, "thumb_${ms.roundToInt()}.jpg")
        // Two times that round to the same millisecond share one file name, so the later write
        // replaces the earlier one.
        out.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, it) }
        bmp.recycle()
        paths.add(out.absolutePath)
        notifier.report((i + 1).toDouble() / times.size)
      }
    } finally { try { retriever.release() } catch (_: Exception) {} }
    return mapOf("paths" to paths)
  }
}
