package com.galmero.gv_native

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import androidx.media3.container.MdtaMetadataEntry
import androidx.media3.muxer.Mp4Muxer
import io.flutter.plugin.common.MethodCall
import com.galmero.gv_native.engine.AudioDecoder
import com.galmero.gv_native.engine.AudioEncoder
import com.galmero.gv_native.engine.EvenSizeCalculator
import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.GlHelper
import com.galmero.gv_native.engine.KeyPresenceCheck
import com.galmero.gv_native.engine.MediaUtils
import com.galmero.gv_native.engine.ProgressNotifier
import com.galmero.gv_native.engine.SampleWriter
import com.galmero.gv_native.engine.TimedBytes
import android.media.MediaFormat
import com.galmero.gv_native.engine.VideoEncoder
import com.galmero.gv_native.engine.VideoFrameDecoder
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** 转码视频：按区间、帧率上限和短边上限重新编码，可叠加水印。 */
class TranscodeJob(
    val sourcePath: String,
    val outputPath: String,
    val range: Pair<Double, Double>?,
    val argReader: JobPlugin,
    val call: MethodCall,
    val watermarkPath: String?
) : (ProgressNotifier) -> Map<String, Any?> {
    override fun invoke(ctl: ProgressNotifier): Map<String, Any?> {
        val maxShort = argReader.doubleArgument(call, "maxShort")?.toInt() ?: 1080
        var fps = argReader.doubleArgument(call, "maxFps") ?: 60.0
        val bitrate = argReader.doubleArgument(call, "bitrate")?.toInt() ?: 8_000_000
        // 水印图可能以 file:// 形式给出，统一转成文件路径
        val watermarkFile = watermarkPath?.let { p ->
            if (p.startsWith("file://")) {
                try {
                    // URI parsing decodes percent escapes. Strings it rejects fall back to
                    // stripping the prefix.
                    URI(p).path ?: p.removePrefix("file://")
                } catch (e: Exception) {
                    p.removePrefix("file://")
                }
            } else {
                p
            }
        }
        val audioBitrate = argReader.doubleArgument(call, "audioBitrate")?.toInt() ?: 128_000
        val keepMeta = call.argument<Boolean>("keepMeta") ?: true
        val src = sourcePath
        val dst = outputPath
        val gl = GlHelper()
        // 先写到 .part，成功后再改名到正式位置
        val part = File(dst + ".part")
        var muxer: Mp4Muxer? = null
        var encoder: VideoEncoder? = null
        var decoder: VideoFrameDecoder? = null
        var watermark = 0
        try {
            File(dst).parentFile?.mkdirs()
            gl.setup()
            val decoder1 = VideoFrameDecoder(src)
            decoder = decoder1
            val width = decoder1.width
            val height = decoder1.height
            val rotation = decoder1.rotationDegrees
            // For 90/270 rotation the shader turns the picture, so output width and height come
            // from the swapped source size.
            val swap = rotation == 90 || rotation == 270
            val targetW = if (swap) height else width
            val targetH = if (swap) width else height
            val fit = EvenSizeCalculator.fitEvenDimensions(targetW, targetH, maxShort)
            val outputW = fit.first.toInt()
            val outputH = fit.second.toInt()
            val frames = decoder1.listSyncSamples()
            if (frames.isEmpty()) {
                throw ExportError("ASSET", "\u7d20\u6750\u91cc\u6ca1\u6709\u753b\u9762", null)
            }
            // Without a range the clip starts at the first frame, converted from µs to ms.
            val startMs = range?.first ?: (frames[0].first.toDouble() / 1000.0)
            // 起点取第一个不早于(起点 - 半毫秒)的源帧
            val firstUs = ceil(startMs * 1000 - 500 - 1e-06).toLong()
            // Without a range the end is unbounded. The audio branch tests for this sentinel.
            val endUs = if (range != null) (range.second * 1000).toLong() else Long.MAX_VALUE
            // If no frame reaches firstUs, the clip starts at the last frame.
            val clipStart = (frames.firstOrNull { it.first >= firstUs } ?: frames.last()).first
            val rawDecoderFps = if (frames.size > 1) {
                (frames.size - 1) * 1E06 / max(1L, frames.last().first - frames[0].first)
            } else {
                decoder1.frameRate
            }
            // 源帧率不超上限时保留源帧的原有时间
            val keepSourceTimes = rawDecoderFps <= fps + 0.01
            if (keepSourceTimes) {
                fps = rawDecoderFps
            }

            val audio = try {
                AudioDecoder.decode(src)
            } catch (e: ExportError) {
                null
            }
            val encodedAudio = Ref.ObjectRef<Pair<MediaFormat, List<TimedBytes>>?>()
            if (audio != null && audio.durationMs() > 0) {
                // clipStart is in µs and is rounded to ms, so 1,234,600 becomes 1235. The end is
                // clamped to at least the start, so an empty slice skips audio encoding.
                val audioStart = MediaUtils.roundToLong(clipStart / 1000.0).toInt().coerceIn(0, audio.durationMs())
                val audioEndRaw = if (endUs != Long.MAX_VALUE) {
                    MediaUtils.roundToLong(endUs / 1000.0).toInt()
                } else {
                    audio.durationMs()
                }
                val audioEnd = audioEndRaw.coerceIn(audioStart, audio.durationMs())
                if (audioEnd > audioStart) {
                    encodedAudio.element = AudioEncoder.encodeAac(
                        audio.pcm.copyOfRange(audioStart * 441 / 10 * 2, audioEnd * 441 / 10 * 2), 44100, 2, audioBitrate, ctl
                    )
                }
            }

            val stream = FileOutputStream(part)
            val muxer1 = Mp4Muxer.Builder(stream).setLastSampleDurationBehavior(1).build()
            muxer = muxer1
            if (keepMeta) {
                for ((key, value, type) in MediaUtils.readMdtaMetadata(src)) {
                    muxer1.addMetadataEntry(MdtaMetadataEntry(key, value, type))
                }
            }

            val videoTrack = Ref.IntRef()
            videoTrack.element = -1
            val audioTrack = Ref.IntRef()
            audioTrack.element = -1
            val lastPtsUs = Ref.LongRef()
            // A key frame comes every two seconds of frames, e.g. 60 at 30 fps, and at least every
            // frame.
            val keyInterval = max(1, (2 * fps).roundToInt())
            val encoder1 = VideoEncoder(
                outputW, outputH, fps, bitrate, keyInterval,
                SampleWriter(videoTrack, muxer1, encodedAudio, lastPtsUs, audioTrack)
            )
            encoder = encoder1

            gl.makeCurrent(encoder1.inputSurface)
            val program = gl.compileProgram(GlHelper.OES_TO_SDR_FRAGMENT)
            // v is flipped because bitmap rows run top-down while gl_FragCoord runs bottom-up.
            val plain = gl.compileProgram("#version 300 es\nprecision highp float;\nuniform highp sampler2D uTex;\nuniform vec2 uSize;\nout vec4 fragColor;\nvoid main() {\n  vec2 uv = gl_FragCoord.xy / uSize;\n  fragColor = texture(uTex, vec2(uv.x, 1.0 - uv.y));\n}\n")
            if (watermarkFile != null) {
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                var bitmap = MediaUtils.decodeBitmap(watermarkFile, options)
                    ?: throw ExportError("ASSET", "\u6c34\u5370\u56fe\u8bfb\u4e0d\u51fa\u6765", null)
                // The watermark pass stretches its texture over the whole frame, so the bitmap is
                // scaled to the output size first.
                if (bitmap.width != outputW || bitmap.height != outputH) {
                    val scaled = Bitmap.createScaledBitmap(bitmap, outputW, outputH, true)
                    bitmap.recycle()
                    bitmap = scaled
                }
                watermark = MediaUtils.uploadTexture(bitmap, GLES20.GL_LINEAR)
                bitmap.recycle()
            }

            val sampleTimesUs = frames.map { it.first }
            val withinUs = ArrayList<Long>()
            for (t in sampleTimesUs) {
                if (t >= clipStart && t < endUs) {
                    withinUs.add(t)
                }
            }
            if (withinUs.isEmpty()) {
                throw ExportError("ASSET", "\u8f6c\u7801\u7684\u533a\u95f4\u91cc\u6ca1\u6709\u753b\u9762", null)
            }
            // 源帧时间戳 → 由它输出的各帧时间戳(相对区间起点)
            val outputTimesUs = HashMap<Long, MutableList<Long>>()
            if (keepSourceTimes) {
                for (t in withinUs) {
                    // Source timestamps are kept, shifted so the clip starts at 0.
                    outputTimesUs[t] = mutableListOf(t - clipStart)
                }
            } else {
                val outFrameUs = 1E06 / fps
                // Resampling covers up to one source frame past the last kept frame, but never
                // past the range end.
                val until = min(endUs.toDouble(), 1E06 / rawDecoderFps + withinUs.last())
                var decodedIndex = 0
                var outIndex = 0
                while (clipStart + outIndex * outFrameUs < until) {
                    val outputOffset = outIndex * outFrameUs
                    // 每个输出帧取其时间段中点之前最近的源帧
                    val outputTime = (outIndex + 0.5) * outFrameUs + clipStart - 1.0
                    while (decodedIndex + 1 < withinUs.size && withinUs[decodedIndex + 1] < outputTime) {
                        decodedIndex++
                    }
                    val sourceUs = withinUs[decodedIndex]
                    outputTimesUs.getOrPut(sourceUs) { ArrayList() }.add(outputOffset.toLong())
                    outIndex++
                }
            }

            decoder1.seekTo(clipStart)
            val spanUs = withinUs.last() - clipStart
            while (true) {
                val frameTime = decoder1.decodeFrame(KeyPresenceCheck(1, outputTimesUs)) ?: break
                if (frameTime >= endUs) {
                    break
                }
                // Frames that map to no output slot are decoded but never drawn.
                val outTimes = outputTimesUs[frameTime] ?: continue
                for (outUs in outTimes) {
                    encoder1.drainOutput(false)
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
                    GLES20.glViewport(0, 0, outputW, outputH)
                    GLES20.glDisable(GLES20.GL_BLEND)
                    GLES30.glBindVertexArray(gl.vao)
                    program.use()
                    program.bindTexture(0, decoder1.textureId, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, "uTex")
                    program.setTexMatrix(decoder1.transformMatrix)
                    val sizeW = outputW.toFloat()
                    val sizeH = outputH.toFloat()
                    GLES20.glUniform2f(program.uniformLocation("uSize"), sizeW, sizeH)
                    GLES20.glUniform1i(program.uniformLocation("uRot"), rotation)
                    // 有原色矩阵时走 3(非 709 原色的 SDR 源)
                    val effTransfer = if (decoder1.gamutMatrix != null) 3 else decoder1.colorTransferMode
                    GLES20.glUniform1i(program.uniformLocation("uTransfer"), effTransfer)
                    val gamut = decoder1.gamutMatrix
                    if (gamut != null) {
                        program.setUniformMatrix3("uGamut", gamut)
                    }
                    // The shader uses uPeak as the PQ peak. HLG sources use a fixed 1000.
                    GLES20.glUniform1f(program.uniformLocation("uPeak"), decoder1.peakLuminance)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                    // Blending is on only for the watermark pass. The video pass runs with it off,
                    // so each frame fully replaces the last.
                    if (watermark != 0) {
                        GLES20.glEnable(GLES20.GL_BLEND)
                        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                        plain.use()
                        plain.bindTexture(0, watermark, GLES20.GL_TEXTURE_2D, "uTex")
                        GLES20.glUniform2f(plain.uniformLocation("uSize"), sizeW, sizeH)
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                        GLES20.glDisable(GLES20.GL_BLEND)
                    }
                    encoder1.advanceFrame()
                    // The presentation time is this slot's offset, not the source frame's own
                    // time.
                    gl.swapBuffers(outUs)
                }
                // Cancellation and progress are checked every 30 frames. Progress stops at 0.95
                // until the file is in place.
                if (encoder1.frameCount % 30 == 0) {
                    ctl.checkCancelled()
                    if (spanUs > 0L) {
                        ctl.report(((frameTime - clipStart).toDouble() / spanUs).coerceIn(0.0, 0.95))
                    }
                }
            }
            encoder1.drainOutput(true)
            val audioResult = encodedAudio.element
            if (audioResult != null) {
                val samples = audioResult.second
                val track = audioTrack.element
                if (track >= 0) {
                    AudioEncoder.writeSamples(muxer1, track, samples)
                }
            }
            muxer1.close()
            // The muxer is cleared after closing so finally does not close it again.
            muxer = null
            // Any old output is removed so the rename does not collide with an existing file.
            File(dst).delete()
            if (!part.renameTo(File(dst))) {
                throw ExportError("ENCODE", "\u8f6c\u7801\u7ed3\u679c\u5199\u4e0d\u8fdb\u76ee\u5f55", null)
            }
            ctl.report(1.0)
            return mapOf(
                "path" to dst,
                "w" to outputW,
                "h" to outputH,
                "ms" to ((1E06 / fps + lastPtsUs.element) / 1000.0).roundToInt(),
                "fps" to fps,
                "bytes" to File(dst).length()
            )
        } catch (e: Throwable) {
            // On any failure the partial file is removed before the error propagates.
            part.delete()
            throw e
        } finally {
            if (muxer != null) {
                try {
                    muxer.close()
                } catch (ignored: Throwable) {
                }
            }
            if (watermark != 0) {
                runCatching { GLES20.glDeleteTextures(1, intArrayOf(watermark), 0) }
            }
            encoder?.release()
            decoder?.releaseCodec()
            gl.release()
        }
    }
}
