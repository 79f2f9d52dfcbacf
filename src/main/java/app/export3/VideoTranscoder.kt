package app.export3

import android.media.MediaMuxer

/**
 * 把 [sourcePath] 转成关键帧间隔 [gop]、短边不超过 [maxShort] 的小样（jobs.prepare proxy），
 * 逐帧记下输出时刻与关键帧标志。
 */
class VideoTranscoder(
    val sourcePath: String,
    val outputPath: String,
    val maxShort: Int,
    val gop: Int,
    val bitrate: Int,
    val notifier: ProgressNotifier,
) {
    @JvmField val frameLock = Object()
    @JvmField var frameAvailable = false
    var muxer: MediaMuxer? = null
    val presentationTimes = ArrayList<Long>()
    val keyFlags = ArrayList<Boolean>()
    val keyFrameInterval: Int get() = gop
    var rotationDegrees = 0
    var outWidth = 0
    var outHeight = 0
    var frameRate = 30.0
    var isHdr = false

    fun prepareInput(): Unit = throw UnsupportedOperationException("not yet: jobs.prepare proxy")
    fun prepareEncoder(): Unit = throw UnsupportedOperationException("not yet: jobs.prepare proxy")
    fun prepareDecoder(): Unit = throw UnsupportedOperationException("not yet: jobs.prepare proxy")
    fun openMuxer(file: java.io.File): Unit = throw UnsupportedOperationException("not yet: jobs.prepare proxy")
    fun transcode(): Unit = throw UnsupportedOperationException("not yet: jobs.prepare proxy")

    fun releaseAll() {
        muxer?.release()
        muxer = null
    }
}
