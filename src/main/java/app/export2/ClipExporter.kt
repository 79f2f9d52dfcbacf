package app.export2

import android.media.MediaFormat
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import androidx.media3.container.Mp4OrientationData
import androidx.media3.muxer.Mp4Muxer
import media.encoder.VideoEncoder
import app.export3.AudioEncoder
import app.export3.AudioMixer
import app.export3.EvenSizeCalculator
import app.export3.ExportError
import app.export3.ExportTarget
import app.export3.GlHelper
import app.export3.MediaUtils
import app.export3.SyncSampleRecorder
import app.export3.ProgressNotifier
import app.export3.TimedBytes
import app.export3.VideoFrameDecoder
import app.log.Logger
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

/** 倒放小样：把源里 [startSec, endSec] 那一段分块倒着解码，在显卡上缩放、转成 SDR，
 *  逆序送进编码器写成 MP4；配音也倒过来编进同一个文件。
 *  返回路径、起止时刻（毫秒）和输出宽高。 */
internal class ClipExporter(
    private val sourcePath: String,
    private val startSec: Double,
    private val endSec: Double,
    private val outputPath: String,
    private val maxSize: Int,
    private val fps: Int,
) : (ProgressNotifier) -> Map<String, Any?> {

    override fun invoke(ctl: ProgressNotifier): Map<String, Any?> {
        val gl = GlHelper()
        val targetXs = mutableListOf<ExportTarget>()
        // Everything is written to this part file until the rename near the end.
        val partFile = File("$outputPath.part")
        var muxer: Mp4Muxer? = null
        var encoder: VideoEncoder? = null
        var decoder: VideoFrameDecoder? = null
        try {
            File(outputPath).parentFile?.mkdirs()
            gl.setup2()

            decoder = VideoFrameDecoder(sourcePath)
            val videoFmt = decoder.format
            val rotation = decoder.rotationDegrees

            val syncSamples = decoder.listSyncSamples()
            // A source with no sync samples fails before any encoder or muxer exists.
            if (syncSamples.isEmpty()) throw ExportError("ASSET", "倒放的素材里没有画面")
            val sampleUs = LongArray(syncSamples.size) { syncSamples[it].first }
            val videoDurMs = if (videoFmt.containsKey(MediaFormat.KEY_DURATION)) {
                videoFmt.getLong(MediaFormat.KEY_DURATION) / 1000.0
            } else null
            val range = MediaUtils.findSampleRange(sampleUs, startSec, endSec, videoDurMs)
            val a = range.startIndex
            val b = range.endIndex
            val n = b - a + 1
            // 正放段的起点
            val t0 = sampleUs[a]
            val segOutEndUs = range.endUs
            val segDurUs = range.durations

            // ct：段内各帧的源时刻；sg：算倒放时戳用的偏移
            val ct = LongArray(n) { k -> sampleUs[a + k] }
            // Frame k's timestamp at the encoder reduces to segDurUs[n-1-k], since segOutEndUs -
            // (ct[k] + sg[k]) cancels ct[k]. The last source frame (k = n-1) therefore gets
            // segDurUs[0].
            val sg = LongArray(n) { k -> segOutEndUs - segDurUs[n - 1 - k] - ct[k] }

            val (outW, outH) = EvenSizeCalculator.fitEvenDimensions(decoder.width, decoder.height, maxSize)

            // 配音(逆着发的样本):先解出来等着,后面编进小样那个音轨
            val audioClips = Ref.ObjectRef<Pair<MediaFormat, List<TimedBytes>>?>()
            run {
                val aud = AudioMixer.decodeAudio(sourcePath) ?: return@run
                if (aud.pointCount() <= 0) return@run
                val s = aud.pointCount()
                val from = MediaUtils.secondsToSamples(t0 / 1_000.0).toInt().coerceIn(0, s)
                val to = MediaUtils.secondsToSamples(segOutEndUs / 1_000.0).toInt().coerceIn(from, s)
                val m = to - from
                // This reverses interleaved stereo. Entry i reads frame to-1-i/2, channel i%2.
                // With from=100 and to=103, entries 0–1 come from frame 102 and entries 4–5 from
                // frame 100.
                val inter = FloatArray(m * 2) { i ->
                    val d = to - 1 - i / 2
                    aud.coords[d * 2 + (i % 2)]
                }
                // An empty or out-of-range audio span (m == 0) leaves audioClips null, so no audio
                // is written.
                if (m > 0) audioClips.element = AudioEncoder.encodeAac(inter, 44100, 2, 192_000, ctl)
            }

            ctl.report(0.05)
            muxer = Mp4Muxer.Builder(FileOutputStream(partFile))
                .setLastSampleDurationBehavior(1)
                .build()
            // Only the three quarter turns are written. Any other value leaves the file with no
            // orientation entry.
            if (rotation == 90 || rotation == 180 || rotation == 270) {
                muxer.addMetadataEntry(Mp4OrientationData(rotation))
            }
            val videoTi = Ref.IntRef()
            videoTi.element = -1
            val audioTi = Ref.IntRef()
            audioTi.element = -1
            val outs = ArrayList<Long>()
            val syncs = ArrayList<Boolean>()
            // 编码器的输出经它写进容器
            val sink = SyncSampleRecorder(videoTi, muxer, audioClips, outs, syncs, audioTi)

            encoder = VideoEncoder(
                outW, outH, decoder.frameRate, fps, 10, sink
            )
            gl.makeCurrent(encoder.inputSurface)

            val extProg = gl.compileProgram("""#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision highp float;
uniform samplerExternalOES uTex;
uniform mat4 uSt;
uniform vec2 uSize;
uniform int uRot;
uniform int uTransfer;
uniform mat3 uGamut;
uniform float uPeak;
out vec4 fragColor;

const float M1 = 2610.0 / 16384.0;
const float M2 = 2523.0 / 4096.0 * 128.0;
const float C1 = 3424.0 / 4096.0;
const float C2 = 2413.0 / 4096.0 * 32.0;
const float C3 = 2392.0 / 4096.0 * 32.0;
float pqEotf(float e) {
  float ep = pow(clamp(e, 0.0, 1.0), 1.0 / M2);
  return 10000.0 * pow(max(ep - C1, 0.0) / (C2 - C3 * ep), 1.0 / M1);
}
float pqInv(float nits) {
  float y = pow(max(nits, 0.0) / 10000.0, M1);
  return pow((C1 + C2 * y) / (1.0 + C3 * y), M2);
}
float hlgInv(float e) {
  const float a = 0.17883277;
  const float b = 1.0 - 4.0 * a;
  const float c = 0.559910729529562;
  float x = clamp(e, 0.0, 1.0);
  return x <= 0.5 ? x * x / 3.0 : (exp((x - c) / a) + b) / 12.0;
}
float eetf(float nits, float peak) {
  if (!(nits > 0.0)) return 0.0;
  float black = pqInv(0.0);
  float range = pqInv(peak) - black;
  float e1 = (pqInv(nits) - black) / range;
  float maxLum = (pqInv(203.0) - black) / range;
  if (maxLum >= 1.0) return nits;
  float ks = 1.5 * maxLum - 0.5;
  float e2 = e1;
  if (e1 >= ks) {
    float t = (min(e1, 1.0) - ks) / (1.0 - ks);
    float t2 = t * t;
    float t3 = t2 * t;
    e2 = (2.0 * t3 - 3.0 * t2 + 1.0) * ks + (t3 - 2.0 * t2 + t) * (1.0 - ks) + (-2.0 * t3 + 3.0 * t2) * maxLum;
  }
  return pqEotf(e2 * range + black);
}
float oetf709(float l) { return l < 0.018 ? 4.5 * l : 1.099 * pow(l, 0.45) - 0.099; }
vec3 gvHdrToSdr(vec3 e, int transfer, float peak) {
  vec3 l;
  if (transfer == 2) {
    vec3 s = vec3(hlgInv(e.r), hlgInv(e.g), hlgInv(e.b));
    float ys = dot(s, vec3(0.2627, 0.6780, 0.0593));
    l = 1000.0 * pow(max(ys, 0.0), 0.2) * s;
  } else {
    l = vec3(pqEotf(e.r), pqEotf(e.g), pqEotf(e.b));
  }
  float m = max(l.r, max(l.g, l.b));
  if (m > 0.0) l *= eetf(m, transfer == 2 ? 1000.0 : peak) / m;
  l /= 203.0;
  // BT.2020 → BT.709(线性光,按两套原色和 D65 现算的值,同 GvHdrMath.BT2020_TO_709)
  vec3 r7 = vec3(
    1.6604910021084347 * l.r - 0.5876411387885495 * l.g - 0.07284986331988486 * l.b,
    -0.12455047452159052 * l.r + 1.1328998971259598 * l.g - 0.008349422604369487 * l.b,
    -0.01815076335490522 * l.r - 0.10057889800800736 * l.g + 1.1187296613629125 * l.b);
  r7 = clamp(r7, 0.0, 1.0);
  return vec3(oetf709(r7.r), oetf709(r7.g), oetf709(r7.b));
}
// 非 709 原色的 SDR 源(§3.12,R3-10;同 GvHdrMath.toBt709、iOS GvHdr.toBt709):夹 → 反 709 OETF → 原色矩阵 → 夹 → 709 OETF
float invOetf709(float v) { return v < 0.081 ? v / 4.5 : pow((v + 0.099) / 1.099, 1.0 / 0.45); }
vec3 gvGamutToSdr(vec3 e, mat3 m) {
  vec3 c = clamp(e, 0.0, 1.0);
  vec3 l = vec3(invOetf709(c.r), invOetf709(c.g), invOetf709(c.b));
  vec3 r7 = clamp(m * l, 0.0, 1.0);
  return vec3(oetf709(r7.r), oetf709(r7.g), oetf709(r7.b));
}

void main() {
  vec2 o = gl_FragCoord.xy / uSize;
  vec2 st;
  if (uRot == 90) st = vec2(1.0 - o.y, o.x);
  else if (uRot == 180) st = vec2(1.0 - o.x, 1.0 - o.y);
  else if (uRot == 270) st = vec2(o.y, 1.0 - o.x);
  else st = o;
  vec3 c = texture(uTex, (uSt * vec4(st, 0.0, 1.0)).xy).rgb;
  if (uTransfer == 3) c = gvGamutToSdr(c, uGamut);
  else if (uTransfer > 0) c = gvHdrToSdr(c, uTransfer, uPeak);
  fragColor = vec4(c, 1.0);
}
""")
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
                while (targetXs.size < chunk) {
                    targetXs.add(ExportTarget(outW, outH, GLES20.GL_LINEAR))
                }
                // PTS→块内槽位
                val slotByPts = HashMap<Long, Int>()
                for (j in gFirst..g) slotByPts[ct[j]] = j - gFirst

                // —— 解码：从本段第一帧处 seek，解出的帧画进对应的工作图 ——
                val chunkPts = ct[gFirst]
                decoder.seekTo(chunkPts)
                var w = 0
                while (w < chunk) {
                    val pt = decoder.decodeFrame { pts -> pts in slotByPts } ?: break
                    // Frames outside this chunk are skipped without counting toward w.
                    val x = slotByPts[pt] ?: continue  // 不在本段的帧不画
                    val tgt = targetXs[x]
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, tgt.framebuffer)
                    GLES20.glViewport(0, 0, outW, outH)
                    GLES30.glBindVertexArray(gl.vbo)
                    extProg.use()
                    extProg.bindTexture(0, decoder.textureId, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, "uTex")
                    extProg.setTexMatrix(decoder.transformMatrix)
                    GLES20.glUniform2f(extProg.uniformLocation("uSize"), outW.toFloat(), outH.toFloat())
                    // Rotation is always 0 here. Frames are encoded unrotated and rotation travels
                    // only as container metadata.
                    GLES20.glUniform1i(extProg.uniformLocation("uRot"), 0)
                    // A non-null lookup table forces mode 3, the gamut-matrix path. Otherwise a
                    // mode above 0 runs HDR to SDR and 0 passes colour through.
                    GLES20.glUniform1i(extProg.uniformLocation("uTransfer"),
                        if (decoder.colorLookupTable != null) 3 else decoder.colorTransferMode)
                    decoder.colorLookupTable?.let { extProg.setUniformMatrix3("uGamut", it) }
                    GLES20.glUniform1f(extProg.uniformLocation("uPeak"), decoder.timeScale)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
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
                    GLES30.glBindVertexArray(gl.vbo)
                    blitProg.use()
                    blitProg.bindTexture(0, targetXs[lNow - gFirst].textureId, GLES20.GL_TEXTURE_2D, "uTex")
                    GLES20.glUniform2f(blitProg.uniformLocation("uSize"), outW.toFloat(), outH.toFloat())
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                    encoder.advanceFrame()
                    gl.swapBuffers(segOutEndUs - (ct[lNow] + sg[lNow]))
                }
                // Progress runs from 0.05 to 0.95 as gFirst reaches 0. With n=40, the first chunk
                // reports 0.05 + 0.9*16/40 = 0.41.
                val prog = 0.05 + 0.9 * (n - gFirst) / n
                ctl.report(prog)
            }

            // The end-of-stream drain must finish before audio is written and the muxer is closed.
            encoder.drainOutput(true)
            audioClips.element?.let { (_, bufs) ->
                if (audioTi.element >= 0) AudioEncoder.writeSamples(muxer, audioTi.element, bufs)
            }
            muxer.close()
            // Clearing muxer keeps finally from closing it a second time.
            muxer = null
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
            val r = rotation == 90 || rotation == 270
            return mapOf(
                "path" to outputPath,
                "a" to t0 / 1_000.0,
                "e" to segOutEndUs / 1_000.0,
                "w" to if (r) outH else outW,
                "h" to if (r) outW else outH,
            )
        } catch (e: Throwable) {
            // The exception is rethrown unchanged, and finally still releases every resource.
            partFile.delete()  // 出错时不留半截文件
            throw e
        } finally {
            // A failing close is swallowed so the encoder, decoder and GL context are still
            // released.
            try { muxer?.close() } catch (_: Throwable) {}
            targetXs.forEach { t -> try { t.release() } catch (error: Throwable) { Logger.error(error) } }
            encoder?.release()
            decoder?.releaseCodec()
            gl.release()
        }
    }
}
