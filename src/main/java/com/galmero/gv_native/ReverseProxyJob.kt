/*
 * Builds a reversed proxy of the span between startMs and endMs. It picks a sample range and
 * decodes it in chunks of up to 16 frames, from the end backwards. Each frame is drawn through the
 * OES-to-SDR shader into a GL work target, then the chunk's targets are blitted in reverse onto
 * the encoder's input surface with reversed timestamps. The span's audio is reversed and
 * AAC-encoded first, then written after the video drain. The muxer writes a part file, which gets
 * a sorted sample table and is renamed into place.
 */
package com.galmero.gv_native

import android.media.MediaFormat
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import androidx.media3.container.Mp4OrientationData
import androidx.media3.muxer.Mp4Muxer
import com.galmero.gv_native.engine.AudioEncoder
import com.galmero.gv_native.engine.AudioMixer
import com.galmero.gv_native.engine.EvenSizeCalculator
import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.ExportTarget
import com.galmero.gv_native.engine.GlHelper
import com.galmero.gv_native.engine.MediaUtils
import com.galmero.gv_native.engine.SyncSampleRecorder
import com.galmero.gv_native.engine.ProgressNotifier
import com.galmero.gv_native.engine.TimedBytes
import com.galmero.gv_native.engine.VideoEncoder
import com.galmero.gv_native.engine.VideoFrameDecoder
import app.log.Logger
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

/** 倒放小样：把源里 [startMs, endMs] 那一段分块倒着解码，在显卡上缩放、转成 SDR，
 *  逆序送进编码器写成 MP4；配音也倒过来编进同一个文件。
 *  返回路径、起止时刻（毫秒）和输出宽高。 */
internal class ReverseProxyJob(
    private val sourcePath: String,
    private val startMs: Double,
    private val endMs: Double,
    private val outputPath: String,
    private val maxShort: Int,
    private val bitrate: Int,
) : (ProgressNotifier) -> Map<String, Any?> {

    override fun invoke(ctl: ProgressNotifier): Map<String, Any?> {
        // gl is created before the try, so the finally block can always release it.
        val gl = GlHelper()
        // Work targets are collected here so that finally releases every one that was created,
        // even after a failure.
        val workTargets = mutableListOf<ExportTarget>()
        // Everything is written to this part file until the rename near the end.
        val partFile = File("$outputPath.part")
        // muxer, encoder and decoder start as null, so finally releases only what was created
        // before a failure.
        var muxer: Mp4Muxer? = null
        var encoder: VideoEncoder? = null
        var decoder: VideoFrameDecoder? = null
        try {
            File(outputPath).parentFile?.mkdirs()
            gl.setup()

            decoder = VideoFrameDecoder(sourcePath)
            val videoFmt = decoder.format
            val rotation = decoder.rotationDegrees

            val syncSamples = decoder.listSyncSamples()
            // A source with no sync samples fails before any encoder or muxer exists.
            if (syncSamples.isEmpty()) throw ExportError("ASSET", "倒放的素材里没有画面")
            // Only the timestamps of the listed samples, in µs, are used below.
            val sampleUs = LongArray(syncSamples.size) { syncSamples[it].first }
            // The duration reaches findSampleRange only when the format carries it, converted from
            // µs to ms.
            val videoDurMs = if (videoFmt.containsKey(MediaFormat.KEY_DURATION)) {
                videoFmt.getLong(MediaFormat.KEY_DURATION) / 1000.0
            } else null
            val range = MediaUtils.findSampleRange(sampleUs, startMs, endMs, videoDurMs)
            val a = range.startIndex
            val b = range.endIndex
            // n counts samples a through b inclusive, so a=10 and b=49 give 40 frames.
            val n = b - a + 1
            // 正放段的起点
            val t0 = sampleUs[a]
            val segOutEndUs = range.endUs
            val segDurUs = range.durations

            // ct：段内各帧的源时刻；outUs：倒放后各帧的时戳（末帧为 0，往前逐帧递增）
            val ct = LongArray(n) { k -> sampleUs[a + k] }
            val outUs = MediaUtils.reversedTimesUs(sampleUs, range)

            val (outW, outH) = EvenSizeCalculator.fitEvenDimensions(decoder.width, decoder.height, maxShort)

            // 配音(逆着发的样本):先解出来等着,后面编进小样那个音轨
            val audioClips = Ref.ObjectRef<Pair<MediaFormat, List<TimedBytes>>?>()
            // run lets a missing or empty audio track return early, while the video path goes on
            // without audio.
            run {
                val audio = AudioMixer.decodeAudio(sourcePath) ?: return@run
                if (audio.frameCount() <= 0) return@run
                val s = audio.frameCount()
                // Both bounds are clamped, with to never below from, so m is never negative.
                val from = MediaUtils.millisToSamples(t0 / 1_000.0).toInt().coerceIn(0, s)
                val to = MediaUtils.millisToSamples(segOutEndUs / 1_000.0).toInt().coerceIn(from, s)
                val m = to - from
                // This reverses interleaved stereo. Entry i reads frame to-1-i/2, channel i%2.
                // With from=100 and to=103, entries 0–1 come from frame 102 and entries 4–5 from
                // frame 100.
                val inter = FloatArray(m * 2) { i ->
                    val d = to - 1 - i / 2
                    audio.coords[d * 2 + (i % 2)]
                }
                // An empty or out-of-range audio span (m == 0) leaves audioClips null, so no audio
                // is written.
                if (m > 0) audioClips.element = AudioEncoder.encodeAac(inter, 44100, 2, 192_000, ctl)
            }

            // 0.05 marks the audio as done, before any video work starts.
            ctl.report(0.05)
            muxer = Mp4Muxer.Builder(FileOutputStream(partFile))
                .setLastSampleDurationBehavior(1)
                .build()
            // Only the three quarter turns are written. Any other value leaves the file with no
            // orientation entry.
            if (rotation == 90 || rotation == 180 || rotation == 270) {
                muxer.addMetadataEntry(Mp4OrientationData(rotation))
            }
            // -1 means no track yet. Audio is written at the end only if audioTrack has become
            // non-negative.
            val videoTrack = Ref.IntRef()
            videoTrack.element = -1
            val audioTrack = Ref.IntRef()
            audioTrack.element = -1
            // outs and syncs are handed to the sink and later become the sample table; if outs
            // stays empty, the job fails.
            val outs = ArrayList<Long>()
            val syncs = ArrayList<Boolean>()
            // 编码器的输出经它写进容器
            val sink = SyncSampleRecorder(videoTrack, muxer, audioClips, outs, syncs, audioTrack)

            encoder = VideoEncoder(
                outW, outH, decoder.frameRate, bitrate, 10, sink
            )
            // The context is made current on the encoder's input surface before any program is
            // compiled, as GL calls need a current context.
            gl.makeCurrent(encoder.inputSurface)

            // extProg samples the decoder's external OES texture and reads the transfer, gamut and
            // peak uniforms that are set for each frame.
            val extProg = gl.compileProgram(GlHelper.OES_TO_SDR_FRAGMENT)
            // blitProg copies a work target one to one with alpha forced to 1. Its coordinates are
            // the fragment position divided by uSize, so the viewport must be outW by outH.
            val blitProg = gl.compileProgram("""#version 300 es
precision highp float;
uniform highp sampler2D uTex;
uniform vec2 uSize;
out vec4 fragColor;
void main() { fragColor = vec4(texture(uTex, gl_FragCoord.xy / uSize).rgb, 1.0); }
""")

            // 分块倒放：从尾往头一段段来，每段先解码进工作图，再逆序送进编码器。
            // 每段最多 16 帧，工作图按需添到这个数。
            val chunkFrames = 16
            for (g in n - 1 downTo 0 step chunkFrames) {
                ctl.checkCancelled()
                // Chunks run backwards and hold at most chunkFrames frames. With n=40 they are
                // 24..39, then 8..23, then 0..7, so only the last one is short.
                val gFirst = maxOf(0, g - (chunkFrames - 1))
                val chunk = g - gFirst + 1
                // Work targets are reused across chunks and only ever grow. The first chunk is the
                // largest, so later chunks allocate nothing.
                while (workTargets.size < chunk) {
                    workTargets.add(ExportTarget(outW, outH, GLES20.GL_LINEAR))
                }
                // PTS→块内槽位
                val slotByPts = HashMap<Long, Int>()
                for (j in gFirst..g) slotByPts[ct[j]] = j - gFirst

                // —— 解码：从本段第一帧处 seek，解出的帧画进对应的工作图 ——
                val chunkPts = ct[gFirst]
                // Decoding runs forward from a seek to the chunk's first timestamp.
                decoder.seekTo(chunkPts)
                var w = 0
                while (w < chunk) {
                    // decodeFrame gets a filter on this chunk's timestamps; a null result stops
                    // decoding this chunk early.
                    val pt = decoder.decodeFrame { pts -> pts in slotByPts } ?: break
                    // Frames outside this chunk are skipped without counting toward w.
                    val x = slotByPts[pt] ?: continue  // 不在本段的帧不画
                    val tgt = workTargets[x]
                    // Each frame is drawn into its own work target, scaled to the output size by
                    // the viewport.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, tgt.framebuffer)
                    GLES20.glViewport(0, 0, outW, outH)
                    GLES30.glBindVertexArray(gl.vao)
                    extProg.use()
                    extProg.bindTexture(0, decoder.textureId, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, "uTex")
                    extProg.setTexMatrix(decoder.transformMatrix)
                    GLES20.glUniform2f(extProg.uniformLocation("uSize"), outW.toFloat(), outH.toFloat())
                    // Rotation is always 0 here. Frames are encoded unrotated and rotation travels
                    // only as container metadata.
                    GLES20.glUniform1i(extProg.uniformLocation("uRot"), 0)
                    // A non-null gamut matrix forces mode 3, the gamut-matrix path. Otherwise a
                    // mode above 0 runs HDR to SDR and 0 passes colour through.
                    GLES20.glUniform1i(extProg.uniformLocation("uTransfer"),
                        if (decoder.gamutMatrix != null) 3 else decoder.colorTransferMode)
                    // The gamut matrix is uploaded only when one exists, which is the same case
                    // that selects mode 3.
                    decoder.gamutMatrix?.let { extProg.setUniformMatrix3("uGamut", it) }
                    // uPeak is set for every frame, whatever the transfer mode.
                    GLES20.glUniform1f(extProg.uniformLocation("uPeak"), decoder.peakLuminance)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                    // The loop ends once chunk frames are drawn, the decoder returns null, or the
                    // chunk's last timestamp is reached.
                    w++
                    if (pt >= ct[g]) break  // 到本段最后一帧就停
                }
                // The chunk fails only when no frame at all was drawn.
                if (w == 0) throw ExportError("DECODE", "倒放的这一段解不出画面")

                // —— 编码：本段工作图逆序送进编码器 ——
                for (lNow in g downTo gFirst) {
                    // Pending encoder output is pulled before each new frame is drawn.
                    encoder.drainOutput(false)
                    // Framebuffer 0 is the encoder's input surface attached above, so each blit
                    // becomes one encoded frame.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
                    GLES20.glViewport(0, 0, outW, outH)
                    GLES30.glBindVertexArray(gl.vao)
                    blitProg.use()
                    // Slot lNow - gFirst holds frame lNow, so counting from g down to gFirst feeds
                    // the chunk in reverse.
                    blitProg.bindTexture(0, workTargets[lNow - gFirst].textureId, GLES20.GL_TEXTURE_2D, "uTex")
                    GLES20.glUniform2f(blitProg.uniformLocation("uSize"), outW.toFloat(), outH.toFloat())
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                    encoder.advanceFrame()
                    // swapBuffers stamps the frame with outUs[lNow], which grows as lNow falls.
                    // Frame n-1 therefore goes out at 0, and output times rise.
                    gl.swapBuffers(outUs[lNow])
                }
                // Progress runs from 0.05 to 0.95 as gFirst reaches 0. With n=40, the first chunk
                // reports 0.05 + 0.9*16/40 = 0.41.
                val prog = 0.05 + 0.9 * (n - gFirst) / n
                ctl.report(prog)
            }

            // The end-of-stream drain must finish before audio is written and the muxer is closed.
            encoder.drainOutput(true)
            // The reversed audio goes in as one batch, after all video samples, on audioTrack.
            audioClips.element?.let { (_, bufs) ->
                if (audioTrack.element >= 0) AudioEncoder.writeSamples(muxer, audioTrack.element, bufs)
            }
            muxer.close()
            // Clearing muxer keeps finally from closing it a second time.
            muxer = null
            // If no output sample was recorded, the job fails even though the muxer closed
            // normally.
            if (outs.isEmpty()) throw ExportError("ENCODE", "倒放小样一帧都没出")
            // The sample table is appended only after the muxer has closed the part file. The
            // collected outs and syncs are sorted together first.
            MediaUtils.appendSampleTable(partFile, MediaUtils.sortSampleTable(
                outs.toLongArray(), syncs.toBooleanArray()))
            // The old output is removed first. The result only appears under outputPath through a
            // single rename of the finished part file.
            File(outputPath).delete()
            if (!partFile.renameTo(File(outputPath))) {
                throw ExportError("ENCODE", "倒放小样写不进缓存目录")
            }
            ctl.report(1.0)
            // Output size is reported as displayed. 90 and 270 swap the encoded width and height
            // because the pixels were never rotated.
            val swapped = rotation == 90 || rotation == 270
            // a is the first chosen sample's time and e is the range end, both in ms, rather than
            // the requested startMs and endMs.
            return mapOf(
                "path" to outputPath,
                "a" to t0 / 1_000.0,
                "e" to segOutEndUs / 1_000.0,
                "w" to if (swapped) outH else outW,
                "h" to if (swapped) outW else outH,
            )
        } catch (e: Throwable) {
            // The exception is rethrown unchanged, and finally still releases every resource.
            partFile.delete()  // 出错时不留半截文件
            throw e
        } finally {
            // A failing close is swallowed so the encoder, decoder and GL context are still
            // released.
            try { muxer?.close() } catch (_: Throwable) {}
            // A target that fails to release is logged, and the rest are still released.
            workTargets.forEach { t -> try { t.release() } catch (error: Throwable) { Logger.error(error) } }
            encoder?.release()
            decoder?.releaseCodec()
            // The GL context is released last, after the GL work targets above.
            gl.release()
        }
    }
}
