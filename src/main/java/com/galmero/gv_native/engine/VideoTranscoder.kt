/*
 * Turns a source video into a smaller MP4 by decoding every frame to an OES texture, drawing it
 * through a scaling, SDR-converting shader onto the encoder's input surface, and muxing the
 * encoded samples. The calls must run in order: prepareInput sets up GL and derives output size,
 * rotation and frame rate; prepareEncoder uses those and makes the encoder surface current;
 * prepareProgram compiles on that context; openMuxer writes the rotation hint; transcode drives
 * the loop; releaseAll tears everything down. Encoder output comes back through onEncoded, which
 * shares muxer and track with the rest and fills the time and key-frame lists.
 */
package com.galmero.gv_native.engine

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import java.io.File
import java.nio.ByteBuffer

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
    /**
     * Parallel to keyFlags: one entry per sample written to the muxer, in output order, so index i
     * of both lists describes the same sample.
     */
    val presentationTimes = ArrayList<Long>()
    val keyFlags = ArrayList<Boolean>()
    val keyFrameInterval: Int get() = gop
    var rotationDegrees = 0
    var outWidth = 0
    var outHeight = 0
    /**
     * Stays 30 only until prepareInput replaces it with a measured or decoder-reported rate.
     */
    var frameRate = 30.0
    var isHdr = false

    private val gl = GlHelper()
    private var decoder: VideoFrameDecoder? = null
    private var encoder: VideoEncoder? = null
    private var program: GlProgram? = null
    /**
     * Set by the first format callback; -1 means no track has been added yet.
     */
    private var track = -1

    /** 先建 GL（OES 纹理要用）再开源；输出按未旋转的编码尺寸缩，旋转只写进容器。帧率按样本时刻量。 */
    fun prepareInput() {
        gl.setup()
        val d = VideoFrameDecoder(sourcePath).also { decoder = it }
        val samples = d.listSyncSamples()
        if (samples.isEmpty()) throw ExportError("ASSET", "小样的素材里没有画面")
        val (w, h) = EvenSizeCalculator.fitEvenDimensions(d.width, d.height, maxShort)
        outWidth = w
        outHeight = h
        rotationDegrees = d.rotationDegrees
        // Any positive transfer mode counts as HDR.
        isHdr = d.colorTransferMode > 0
        val spanUs = samples.last().first - samples[0].first
        // Counts intervals, not samples: 301 samples spanning 10,000,000 µs give 300 × 1e6 / 1e7 =
        // 30 fps; a single sample or a zero span falls back to the decoder's rate.
        frameRate = if (samples.size > 1 && spanUs > 0) (samples.size - 1) * 1E06 / spanUs else d.frameRate
    }

    fun prepareEncoder() {
        val enc = try {
            // The output size comes from prepareInput, so that must run first; onEncoded receives
            // every format change and sample.
            VideoEncoder(outWidth, outHeight, frameRate, bitrate, gop, ::onEncoded)
        } catch (e: Exception) {
            throw ExportError("ENCODE", "小样编码器开不了:${e.message}", e)
        }
        encoder = enc
        // Draws and swapBuffers after this land on the encoder's input surface.
        gl.makeCurrent(enc.inputSurface)
    }

    /** 解码画面的画法：OES → 缩放、HDR/非 709 原色转 SDR（与倒放、转码同一个着色器）。 */
    fun prepareProgram() {
        program = gl.compileProgram(GlHelper.OES_TO_SDR_FRAGMENT)
    }

    fun openMuxer(file: File) {
        muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also {
            // Rotation is only a container hint; the drawn pixels stay unrotated.
            if (rotationDegrees % 90 == 0) it.setOrientationHint(rotationDegrees)
        }
    }

    /** 编码输出：格式来时加轨并开始；每个样本写进去，并记下时刻与关键帧标志。 */
    private fun onEncoded(format: MediaFormat?, buf: ByteBuffer?, info: MediaCodec.BufferInfo) {
        // openMuxer must have run before the encoder produces any output.
        val m = muxer ?: throw ExportError("ENCODE", "小样的容器还没开")
        if (format != null) {
            track = m.addTrack(format)
            m.start()
        } else if (buf != null) {
            m.writeSampleData(track, buf, info)
            presentationTimes.add(info.presentationTimeUs)
            keyFlags.add(info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
        }
    }

    /** 每个源帧画一次、保留源时刻；每 30 帧查取消、报进度（到 0.95 为止）。 */
    fun transcode() {
        val d = decoder!!
        val enc = encoder!!
        val p = program!!
        // Without a duration, durUs is 0 and no progress is reported, though cancellation is still
        // checked.
        val durUs = if (d.format.containsKey(MediaFormat.KEY_DURATION)) d.format.getLong(MediaFormat.KEY_DURATION) else 0L
        while (true) {
            // The predicate accepts every frame; null marks the end of the source.
            val pts = d.decodeFrame { true } ?: break
            enc.drainOutput(false)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glViewport(0, 0, outWidth, outHeight)
            GLES30.glBindVertexArray(gl.vao)
            p.use()
            p.bindTexture(0, d.textureId, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, "uTex")
            p.setTexMatrix(d.transformMatrix)
            GLES20.glUniform2f(p.uniformLocation("uSize"), outWidth.toFloat(), outHeight.toFloat())
            // Zero because rotation is left to the container hint.
            GLES20.glUniform1i(p.uniformLocation("uRot"), 0)
            // A gamut matrix forces mode 3, overriding the decoder's transfer mode.
            GLES20.glUniform1i(p.uniformLocation("uTransfer"), if (d.gamutMatrix != null) 3 else d.colorTransferMode)
            d.gamutMatrix?.let { p.setUniformMatrix3("uGamut", it) }
            GLES20.glUniform1f(p.uniformLocation("uPeak"), d.peakLuminance)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            enc.advanceFrame()
            // The source pts stamps the frame, so output times follow input times.
            gl.swapBuffers(pts)
            if (enc.frameCount % 30 == 0) {
                notifier.checkCancelled()
                // Example: pts 6,000,000 of 10,000,000 µs reports 0.6; the cap keeps the value at
                // or below 0.95 however far pts runs.
                if (durUs > 0) notifier.report((pts.toDouble() / durUs).coerceIn(0.0, 0.95))
            }
        }
        // Called with true only after the last frame has been drawn.
        enc.drainOutput(true)
    }

    /** 解码器删纹理要 GL 上下文，所以 gl 最后放。 */
    fun releaseAll() {
        // runCatching keeps one failing release from skipping the ones after it.
        runCatching { muxer?.release() }
        muxer = null
        runCatching { encoder?.release() }
        encoder = null
        decoder?.releaseCodec()
        decoder = null
        gl.release()
    }
}
