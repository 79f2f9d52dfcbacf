/*
 * Opens the first video track of a file or content URI and decodes it with MediaCodec straight
 * into a SurfaceTexture backed by an OES texture, so GL can sample each frame. decodeFrame feeds
 * compressed samples, pulls one output buffer, lets the callback decide whether to render it, then
 * blocks on frameLock until FrameAvailableListener signals before updating the texture. seekTo
 * flushes the codec and clears the end flags so decoding restarts from the previous sync sample.
 * The constructor and releaseCodec make GLES20 calls, so they need a current GL context on the
 * calling thread.
 */
package com.galmero.gv_native.engine

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.view.Surface
import javax.microedition.khronos.opengles.GL10

// 视频素材的解码器，把素材的压缩码流里一帧帧取出来，送到屏幕纹理上
// SurfaceTexture在android里相当于一个视频播放器面板上的透明窗口，硬解码器直接把画面渲染到这张纹理上，GPU拿到texture正常渲染

class VideoFrameDecoder(path: String) {

    val extractor = MediaExtractor()
    val width: Int
    val height: Int
    val frameRate: Double
    val peakLuminance: Float            // SDR 素材为 1000
    val format: MediaFormat         // mediacodec需要保留完整的MediaFormat配置初始化
    val rotationDegrees: Int
    val transformMatrix = FloatArray(16)
    val colorTransferMode: Int
    /**
     * Null for PQ or HLG sources; decodeFrame may replace it when the output format changes.
     */
    var gamutMatrix: FloatArray?
    val colorStandard: Int
    var inputEnded: Boolean = false // 视频文件读完了，给硬解机器发个特殊的空包，通知文件真正的结束了
    var outputEnded: Boolean = false // 解码器吐出了结束信号，或者输入结束后迟迟等不到输出
    // 在decodeFrame，frameAvailable是操作的核心，等待屏幕纹理的信号灯，安全等待新画面变量，防止出现画面没画出来取错上一帧或者空画面画到屏幕上
    // 用锁加 wait/notifyAll 在回调线程和解码线程之间同步
    @JvmField val frameLock = Object()
    @JvmField var frameAvailable = false
    var sampleCount = 0 // 统计从上次seekTo到现在，输送了多少压缩包
    /**
     * Set once the codec has produced a frame or a format change; seekTo uses it to decide whether
     * codec config must be queued again after flush.
     */
    var outputReady = false

    val surfaceTexture: SurfaceTexture
    val codec: MediaCodec
    val surface: Surface
    val textureId: Int

    // 每帧复用同一个 BufferInfo，避免重复分配
    val bufferInfo = MediaCodec.BufferInfo()


    /**
     * Runs on the handler passed at setOnFrameAvailableListener; it sets the flag under frameLock
     * and wakes the wait in decodeFrame.
     */
    inner class FrameAvailableListener() : SurfaceTexture.OnFrameAvailableListener {
        override fun onFrameAvailable(st: SurfaceTexture?) {
            synchronized(frameLock) {
                frameAvailable = true
                frameLock.notifyAll()
            }
        }
    }

    init {
        try {
            if (path.startsWith("content://")) extractor.setDataSource(MediaUtils.appContext ?: throw ExportError("ASSET", "引擎还没初始化,读不了相册素材"), Uri.parse(path), null)
            else extractor.setDataSource(path)
        } catch (e: Exception) { extractor.release(); throw ExportError("ASSET", "素材打不开:" + e.message, e) }
        var trackIndex = -1
        // The first track whose MIME starts with "video/" is used; other tracks are ignored.
        for (index in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith("video/")) { trackIndex = index; break }
        }
        if (trackIndex < 0) { extractor.release(); throw ExportError("ASSET", "素材里没有画面", null) }
        extractor.selectTrack(trackIndex)
        format = extractor.getTrackFormat(trackIndex)
        width = format.getInteger(MediaFormat.KEY_WIDTH)
        height = format.getInteger(MediaFormat.KEY_HEIGHT)
        // Kotlin % keeps the dividend's sign, so -90 gives (-90 + 360) % 360 = 270 and 450 gives
        // 90.
        val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0
        // 把源素材旋转角度归一化，保证在0到359之内
        rotationDegrees = ((rotation % 360) + 360) % 360
        // 根据颜色传输曲线区分：1是pq，2是hlg，其余为0
        val colorTransfer = if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) format.getInteger(MediaFormat.KEY_COLOR_TRANSFER) else 0
        colorTransferMode = if (colorTransfer == MediaFormat.COLOR_TRANSFER_ST2084) 1 else if (colorTransfer == MediaFormat.COLOR_TRANSFER_HLG) 2 else 0
        // Only PQ and HLG sources read a peak from the format.
        peakLuminance = if (colorTransferMode > 0) MediaUtils.readMaxLuminance(format) else 1000f
        colorStandard = MediaUtils.getColorStandard(format)
        // HDR 素材不用原色矩阵，SDR 素材按色彩标准取转换矩阵
        gamutMatrix = if (colorTransferMode > 0) null else ColorMatrices.getTransformMatrix(colorStandard, 0, false)
        // The frame rate key may hold an int or a float; getInteger throws ClassCastException for
        // a float, so getFloat is tried next, and 30 is used when the key is absent.
        frameRate = if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            try { format.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble() }
            catch (e: ClassCastException) { format.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble() }
        } else 30.0
        textureId = MediaUtils.createOesTexture()
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
        surfaceTexture = SurfaceTexture(textureId)
        // Frame callbacks are delivered through VideoSegmentSource.frameHandler.
        surfaceTexture.setOnFrameAvailableListener(FrameAvailableListener(), VideoSegmentSource.frameHandler.value)
        surface = Surface(surfaceTexture)
        // 解码时不旋转，旋转角度单独保存在 rotationDegrees
        val decFormat = MediaFormat(format)
        // The decoder gets a copy with rotation 0, while format keeps the source rotation for
        // seekTo.
        decFormat.setInteger(MediaFormat.KEY_ROTATION, 0)
        val (codec, codecErr) = MediaUtils.createDecoder(format, decFormat, width, height, surface)
        if (codec == null) {
            releaseCodec()
            // An ExportError from createDecoder is rethrown as is; an insufficient-resource
            // CodecException becomes "RESOURCE", anything else "DECODE".
            val isRes = codecErr is MediaCodec.CodecException && codecErr.errorCode == MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE
            throw if (codecErr is ExportError) codecErr else ExportError(if (isRes) "RESOURCE" else "DECODE", "解不了码:" + codecErr?.message, codecErr)
        }
        this.codec = codec
    }

    /**
     * Returns the presentation time in microseconds of the next decoded frame, or null once the
     * stream has ended. The callback gets that time and returns true to render the frame into the
     * texture or false to drop it; either way exactly one output buffer is consumed per non-null
     * return.
     */
    fun decodeFrame(callback: (Long) -> Boolean): Long? {
        var guard = 0
        while (true) {
            if (outputEnded) return null
            var fed = 0
            // Input buffers are dequeued without blocking and at most 8 samples go in per pass, so
            // output is polled often.
            while (!inputEnded && fed < 8) {
                val bufferIndex = codec.dequeueInputBuffer(0)
                if (bufferIndex < 0) break
                val buffer = codec.getInputBuffer(bufferIndex) ?: break
                val bytes = extractor.readSampleData(buffer, 0)
                val time = extractor.getSampleTime()
                sampleCount++
                if (bytes < 0 || time < 0) {
                    codec.queueInputBuffer(bufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputEnded = true
                    break
                } else {
                    codec.queueInputBuffer(bufferIndex, 0, bytes, time, 0)
                    extractor.advance()
                    fed++
                }
            }
            // Waits up to 5000 µs, that is 5 ms.
            val index = codec.dequeueOutputBuffer(bufferInfo, 5000) // 压缩码流变成可渲染的画面
            if (index >= 0 || index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) outputReady = true
            // SDR 且素材没给出色彩标准时，按解码器输出格式重新取转换矩阵
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && colorTransferMode == 0 && colorStandard == 0) {
                val newFormat = codec.getOutputFormat()
                // The source declared no standard, so the decoder's output format supplies it.
                gamutMatrix = ColorMatrices.getTransformMatrix(0, MediaUtils.getColorStandard(newFormat), MediaUtils.isHdrTransfer(MediaUtils.getColorTransfer(newFormat)))
            }
            if (index >= 0) {
                val isEnd = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                if (isEnd) outputEnded = true
                // An end-of-stream buffer with no data ends the call with null; one that still
                // carries a frame is returned, and the next call returns null through outputEnded.
                if (isEnd && bufferInfo.size <= 0) { codec.releaseOutputBuffer(index, false); return null }
                val timeUs = bufferInfo.presentationTimeUs
                if (callback(timeUs)) {
                    // Clearing the flag before releasing with render set to true keeps an earlier
                    // signal from satisfying the wait for this frame.
                    synchronized(frameLock) { frameAvailable = false }
                    codec.releaseOutputBuffer(index, true)
                    // 渲染有延迟，等新帧到达 SurfaceTexture 后再更新纹理，否则会拿到空白或旧画面
                    synchronized(frameLock) {
                        val deadline = System.nanoTime() + 3000000000L  // 最多等待3秒
                        while (!frameAvailable) {
                            // Recomputed each pass because wait can return early; after 1.2 s
                            // elapsed, 1800 ms remain.
                            val remainingMs = (deadline - System.nanoTime()) / 1000000L
                            if (remainingMs <= 0) throw ExportError("DECODE", "等不到解码画面", null)
                            frameLock.wait(remainingMs)
                        }
                        frameAvailable = false
                    }
                    // 确保等到帧可用才更新纹理
                    surfaceTexture.updateTexImage() // 把最新一帧更新到 OES 纹理上
                    // Copied into the reused transformMatrix for the renderer to apply.
                    surfaceTexture.getTransformMatrix(transformMatrix)
                } else {
                    codec.releaseOutputBuffer(index, false)
                }
                return timeUs
            }
            // Only empty polls after input has ended are counted; 600 polls of up to 5 ms each is
            // about 3 s, after which outputEnded makes the next pass return null.
            if (index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && inputEnded) {
                guard++
                if (guard > 600) { outputEnded = true }
            }
        }
    }

    /**
     * Each release is wrapped on its own so one failure does not skip the rest; deleting the
     * texture needs a current GL context.
     */
    fun releaseCodec() {
        try { codec.stop() } catch (ce: Throwable) { }
        try { codec.release() } catch (ce: Throwable) { }
        try { extractor.release() } catch (ce: Throwable) { }
        try { surface.release() } catch (ce: Throwable) { }
        try { surfaceTexture.release() } catch (ce: Throwable) { }
        if (textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
    }

    /**
     * Walks every sample from the start, pairing its time in microseconds with whether it carries
     * the sync flag, then returns the list sorted with EntryKeyComparator(0). The extractor is
     * left at time 0, so a later decodeFrame reads from the start unless seekTo is called.
     */
    fun listSyncSamples(): List<Pair<Long, Boolean>> {
        val list = mutableListOf<Pair<Long, Boolean>>()
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        while (true) {
            val time = extractor.getSampleTime()
            if (time < 0) break
            val flags = extractor.getSampleFlags()
            list.add(Pair(time, (flags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0))
            if (!extractor.advance()) break
        }
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        return list.sortedWith(EntryKeyComparator(0))
    }

    fun seekTo(timeUs: Long) {
        // The flush happens only if the codec has taken input or produced output; if nothing has
        // come out yet, the codec config from format is queued again after the flush.
        if (sampleCount > 0 || outputReady) {
            codec.flush()
            if (!outputReady) MediaUtils.queueCodecConfig(codec, format)
        }
        sampleCount = 0
        // Decoding resumes at the sync sample at or before timeUs, so frames before timeUs come
        // out first; the decodeFrame callback can drop them by returning false.
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        inputEnded = false
        outputEnded = false
    }

}
