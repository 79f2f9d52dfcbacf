/*
 * Decodes audio files into interleaved stereo float PCM at 44.1 kHz, time-stretches per-segment
 * slices, and mixes them into one buffer for an edit plan. renderMix drives the flow: it asks
 * loadSegmentAudio for each segment's audio, which in turn uses decodeAudio and Sonic through
 * drainProcessor, and it calls decodeAudio directly for background music, tracks and voices. It
 * then applies fades, ducks the bed and adds the voice layer last. Two access-ordered caches, each
 * locked on its own map, keep decoded files and stretched slices under byte caps. A sample index k
 * always addresses floats 2k and 2k+1.
 */
package com.galmero.gv_native.engine

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.SonicAudioProcessor
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin

object AudioMixer {

    /**
     * Multiplies in Long before dividing so long timelines don't overflow Int. For example, 30
     * frames at 24 fps gives 30*44100/24 = 55125 samples, and 1 frame at 30 fps gives 1470.
     */
    fun toSamples(frames: Int, fps: Int): Int =
        ((frames.toLong() * 44100).toDouble() / fps).roundToLong().toInt()

    /**
     * The access-order flag makes iteration start at the least recently used entry, which the
     * eviction loop relies on. A null value records a file with no audio track, so that file is
     * not reopened.
     */
    val decodedCache = LinkedHashMap<FileStamp, StereoPcm?>(16, 0.75f, true)
    /**
     * Estimated as 4 bytes per stored float, and changed only inside synchronized(decodedCache).
     */
    var decodedBytes = 0L
    /**
     * Keys join file identity, start frame, frame count and speed, so each distinct slice and
     * speed pair is cached separately.
     */
    val stretchedCache = LinkedHashMap<String, FloatArray>(16, 0.75f, true)
    var stretchedBytes = 0L

    fun decodeAudio(path: String): StereoPcm? {
        val f = File(path)
        // Content URIs get zero modification time and length, so a changed content URI keeps
        // hitting its old entry.
        val stamp = if (path.startsWith("content://")) FileStamp(path, 0, 0)
                    else FileStamp(path, f.lastModified(), f.length())
        // containsKey is used rather than a null check so that a cached "no audio" result also
        // returns early.
        synchronized(decodedCache) { if (decodedCache.containsKey(stamp)) return decodedCache[stamp] }
        val ext = MediaExtractor()
        var out: StereoPcm? = null
        try {
            if (path.startsWith("content://")) {
                // appContext must be set before any content URI can be opened; otherwise this
                // throws an ASSET error.
                val ctx = MediaUtils.appContext
                    ?: throw ExportError("ASSET", "引擎还没初始化,读不了相册素材", null)
                ext.setDataSource(ctx, Uri.parse(path), null)
            } else ext.setDataSource(path)
        } catch (e: Exception) { ext.release(); throw ExportError("ASSET", "声音素材打不开:" + path.substringAfterLast('/', path), e) }
        // Picks the first track whose MIME starts with audio/. If there is none, out stays null
        // and that null is cached.
        var tr = -1
        var i = 0
        while (i < ext.trackCount) {
            val mime = ext.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith("audio/")) { tr = i; break }
            i++
        }
        if (tr >= 0) {
            ext.selectTrack(tr)
            val fmt = ext.getTrackFormat(tr)
            val mime = fmt.getString(MediaFormat.KEY_MIME)!!
            val codec: MediaCodec
            try { codec = MediaCodec.createDecoderByType(mime) }
            catch (e: Exception) { ext.release(); throw ExportError("ASSET", "声音解不了码(" + mime + ")", e) }
            // These start from the track format and are replaced if the decoder reports a
            // different output format.
            var outRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var outCh = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // accLen counts floats, not frames. The array doubles whenever two more floats would
            // not fit.
            var acc = FloatArray(65536)
            var accLen = 0
            // Holds the timestamp of the first non-empty output buffer, which later shifts the
            // start of the audio.
            var ptsMin = Long.MIN_VALUE
            var err: Throwable? = null
            // Returns false on any decoder failure and leaves the cause in err, so cleanup can run
            // before the rethrow.
            val ok = run {
                val info = MediaCodec.BufferInfo()
                try { codec.configure(fmt, null, null, 0); codec.start() } catch (e: Throwable) { err = e; return@run false }
                var inDone = false
                var outDone = false
                var drainedTail = 0
                // PCM 16-bit is assumed until the output format names another encoding.
                var enc = AudioFormat.ENCODING_PCM_16BIT
                try { while (!outDone) {
                    if (!inDone) {
                        val ii = codec.dequeueInputBuffer(5000)
                        if (ii >= 0) {
                            val ib = codec.getInputBuffer(ii)!!
                            val n = ext.readSampleData(ib, 0)
                            // A negative count from readSampleData means the extractor is
                            // exhausted, so an empty end-of-stream buffer is queued instead.
                            if (n < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inDone = true }
                            else { codec.queueInputBuffer(ii, 0, n, ext.sampleTime, 0); ext.advance() }
                        }
                    }
                    // Each try waits up to 5 ms. After input ends, 400 tries in a row with no
                    // buffer stop the loop even if no end-of-stream flag ever arrives.
                    val oi = codec.dequeueOutputBuffer(info, 5000)
                    if (oi >= 0) {
                        if (info.size > 0) {
                            val ob = codec.getOutputBuffer(oi)!!
                            // Restricting position and limit makes the float and short views below
                            // cover only the valid bytes.
                            ob.position(info.offset); ob.limit(info.offset + info.size)
                            if (ptsMin == Long.MIN_VALUE) ptsMin = info.presentationTimeUs
                            val le = ob.order(ByteOrder.nativeOrder())
                            // Only the first two channels are kept, and mono is copied to both
                            // sides. With 6 channels, frame f reads interleaved indices 6f and
                            // 6f+1.
                            if (outCh > 0) {
                                if (enc == AudioFormat.ENCODING_PCM_FLOAT) {
                                    val fb = le.asFloatBuffer(); val frames = fb.remaining() / outCh
                                    for (f in 0 until frames) {
                                        val l = fb.get(f * outCh)
                                        val r = if (outCh > 1) fb.get(f * outCh + 1) else l
                                        if (accLen + 2 > acc.size) acc = Arrays.copyOf(acc, acc.size * 2)
                                        acc[accLen++] = l; acc[accLen++] = r
                                    }
                                } else {
                                    val sb = le.asShortBuffer(); val frames = sb.remaining() / outCh
                                    for (f in 0 until frames) {
                                        // Dividing by 32768 maps 16-bit values into [-1, 1).
                                        val l = sb.get(f * outCh) / 32768f
                                        val r = if (outCh > 1) sb.get(f * outCh + 1) / 32768f else l
                                        if (accLen + 2 > acc.size) acc = Arrays.copyOf(acc, acc.size * 2)
                                        acc[accLen++] = l; acc[accLen++] = r
                                    }
                                }
                            }
                        }
                        codec.releaseOutputBuffer(oi, false)
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outDone = true
                        // Any delivered buffer resets the idle counter, so only consecutive empty
                        // tries count toward the 400 limit.
                        drainedTail = 0
                    } else if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val nf = codec.getOutputFormat()
                        outRate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        outCh = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        if (nf.containsKey(MediaFormat.KEY_PCM_ENCODING)) enc = nf.getInteger(MediaFormat.KEY_PCM_ENCODING)
                    } else if (inDone && ++drainedTail > 400) outDone = true
                } } catch (e: Throwable) { err = e; return@run false }
                true
            }
            // The codec and extractor are released before the saved cause is rethrown.
            if (!ok) { try { codec.stop() } catch (_: Exception) {}; codec.release(); ext.release(); throw err!! }
            try { codec.stop() } catch (_: Exception) {}
            codec.release(); ext.release()
            acc = Arrays.copyOf(acc, accLen)
            // A positive first timestamp prepends silence and a negative one drops leading frames.
            // For example, 50000 µs at 44100 Hz pads 2205 frames, while -23220 µs removes about
            // 1024 frames, clamped to the array size.
            if (ptsMin != Long.MIN_VALUE && ptsMin != 0L) {
                val padFrames = (outRate * ptsMin / 1e6).roundToLong().toInt()
                acc = if (padFrames > 0) {
                    val o = FloatArray(acc.size + padFrames * 2); System.arraycopy(acc, 0, o, padFrames * 2, acc.size); o
                } else acc.copyOfRange(min(-padFrames * 2, acc.size), acc.size)
            }
            var frameCount = acc.size / 2
            val durUs = if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION) else 0L
            // AAC decoders emit trailing padding; trim it back to the declared duration
            if (mime == MediaFormat.MIMETYPE_AUDIO_AAC && durUs > 0 && outRate > 0) {
                // For a declared duration of 1,000,000 µs at 44100 Hz, expect is 44100. If 45124
                // frames were decoded, the excess of 1024 falls in 1..2048 and is trimmed; a
                // larger excess or a shortfall is left alone.
                val expect = Math.round(durUs * outRate / 1e6)
                if (frameCount - expect in 1L..2048L) frameCount = expect.toInt()
            }
            if (frameCount * 2 < acc.size) acc = Arrays.copyOf(acc, frameCount * 2)
            // Padding and trimming happen first because both are computed at the decoder's own
            // rate.
            if (outRate != 44100) acc = resample(acc, outRate, 44100)
            out = StereoPcm(acc)
        } else ext.release()
        synchronized(decodedCache) {
            // Another thread may have stored the same file meanwhile; its bytes are replaced.
            decodedCache.put(stamp, out)?.let { decodedBytes -= it.coords.size * 4L }
            decodedBytes += (out?.coords?.size ?: 0) * 4L
            val it = decodedCache.entries.iterator()
            // Least recently used entries are evicted until the total is at most 96 MiB. The entry
            // just stored is skipped, so a single file larger than the cap still stays cached.
            while (decodedBytes > 96L * 1024 * 1024 && it.hasNext()) {
                val e = it.next(); if (e.key == stamp) continue
                decodedBytes -= (e.value?.coords?.size ?: 0) * 4L; it.remove()
            }
        }
        return out
    }

    // Windowed-sinc resampling of interleaved stereo samples
    fun resample(input: FloatArray, inRate: Int, outRate: Int): FloatArray {
        val inN = input.size / 2
        // Truncates, so 1000 frames at 48000 Hz become 918 output frames, not 919.
        val outN = (inN.toLong() * outRate / inRate).toInt()
        val out = FloatArray(outN * 2)
        val ratio = inRate.toDouble() / outRate
        val a = 16
        // When downsampling, for example 48000 to 44100 with ratio about 1.0884, the cutoff drops
        // to about 0.919 of the input band. When upsampling it stays at 1.
        val cutoffScale = min(1.0, 1.0 / ratio)
        // The kernel widens as the cutoff falls: 16/0.919 is about 17.4 input frames on each side
        // of the center.
        val half = a / cutoffScale
        for (op in 0 until outN) {
            val center = op * ratio
            var accL = 0.0; var accR = 0.0; var wsum = 0.0
            val j0 = floor(center - half).toInt() + 1
            val j1 = floor(center + half).toInt()
            for (j in j0..j1) {
                // Near the edges there are fewer taps. Dividing by wsum below keeps the gain at 1
                // there too.
                if (j < 0 || j >= inN) continue
                val x = (j - center) * cutoffScale
                val sinc = if (abs(x) < 1e-9) 1.0 else sin(Math.PI * x) / (Math.PI * x)
                // Blackman window over t in (-1, 1). Taps at or beyond the half-width get no
                // weight.
                val t = (j - center) / half; if (abs(t) >= 1.0) continue
                val win = 0.42 + 0.5 * cos(Math.PI * t) + 0.08 * cos(2.0 * Math.PI * t)
                val w = sinc * win
                accL += input[j * 2] * w; accR += input[j * 2 + 1] * w; wsum += w
            }
            // If no tap had weight, the output frame stays silent.
            if (wsum != 0.0) { out[op * 2] = (accL / wsum).toFloat(); out[op * 2 + 1] = (accR / wsum).toFloat() }
        }
        return out
    }

    /**
     * Returns null when there is no segment audio, music, voice or track to mix. The readable map
     * is looked up by segment index.
     */
    fun renderMix(plan: EditPlan, frameSource: FrameSource, readable: HashMap<Int, Boolean>, isCancelled: () -> Boolean): FloatArray? {
        val out = plan.output; val map = frameSource.frameMap
        val durMs = map.frameCount().toDouble() * 1000 / out.fps
        val segs = plan.segments
        val durSamples = toSamples(map.frameCount(), out.fps)
        val anySegAudio = segs.any { mixesSourceAudio(plan, it, readable[it.index] == true) }
        val voices = plan.voice.filter { it.start < durMs }
        val tracks = plan.tracks.filter { it.start < durMs }
        val bgm = plan.bgm
        if (!anySegAudio && bgm == null && voices.isEmpty() && tracks.isEmpty()) return null
        // The mix buffer holds the bed: segment audio, music and "bed" tracks. voiceAcc holds
        // voices and the other tracks, and it is added only after ducking, so those layers are
        // never ducked.
        val mix = FloatArray(durSamples * 2)
        val voiceAcc = FloatArray(durSamples * 2)
        if (anySegAudio) for ((i, seg) in segs.withIndex()) {
            if (isCancelled()) throw ExportError("CANCELLED", "已取消", null)
            if (!mixesSourceAudio(plan, seg, readable[i] == true)) continue
            val sRound = toSamples(map.startFrames[i], out.fps)
            val n = toSamples(map.endFrames[i], out.fps) - sRound
            // Segment errors get a "[seg i] " prefix exactly once; an error that already carries
            // the prefix is rethrown unchanged.
            val raw = try { loadSegmentAudio(plan, frameSource, i, n) } catch (e: ExportError) {
                if (e.message.startsWith("[seg ")) throw e
                throw ExportError(e.code, "[seg " + i + "] " + e.message, e) }
            if (raw == null) continue
            val sv = seg.orig; val clipMs = map.lengthFrames[i].toDouble() * 1000 / out.fps
            // Covers the samples where the previous segment's end overlaps this segment's start,
            // and fades this segment in across them. For example, a previous end at frame 110 and
            // a start at frame 100 at 30 fps give 161700 - 147000 = 14700 samples. Without an
            // overlap the value is not positive and no ramp applies.
            val preSplit = if (i > 0) toSamples(map.endFrames[i - 1], out.fps) - sRound else 0
            // The fade-out overlap with the next segment is applied only while i is below
            // overlaps.size.
            val postSplit = if (i < map.overlaps.size) toSamples(map.endFrames[i], out.fps) - toSamples(map.startFrames[i + 1], out.fps) else 0
            for (k in 0 until n) {
                if (k * 2 + 1 >= raw.size) break
                val tRel = k * 1000.0 / 44100; var vol = 1.0
                // Gain is zero past the clip length, and each fade is clamped to that length. With
                // clipMs 2000 and fadeIn 500, a sample at tRel 250 gets 0.5.
                if (tRel < 0 || tRel >= clipMs) vol = 0.0 else if (tRel > clipMs) vol = 0.0
                else {
                    val fi = min(sv.fadeIn.toDouble(), clipMs); val fo = min(sv.fadeOut.toDouble(), clipMs)
                    if (fi > 0 && tRel < fi) vol *= tRel / fi
                    if (fo > 0 && tRel > clipMs - fo) vol *= (clipMs - tRel) / fo
                    vol = vol.coerceIn(0.0, 1.0)
                }
                vol *= sv.volume
                if (preSplit > 0 && k < preSplit) vol *= k / preSplit.toDouble()
                // The ramp runs from (postSplit-1)/postSplit down to exactly 0 at k = n-1.
                if (postSplit > 0) { val start = n - postSplit; if (k >= start) vol *= (postSplit - 1 - (k - start)) / postSplit.toDouble() }
                val idx = (sRound + k) * 2
                if (idx + 1 >= mix.size) break
                mix[idx] += (raw[k * 2] * vol).toFloat()
                mix[idx + 1] += (raw[k * 2 + 1] * vol).toFloat()
            }
        }
        if (bgm != null && bgm.start < durMs) {
            val pc = decodeAudio(bgm.path)
            if (pc != null && pc.frameCount() > 0) {
                val totLen = (bgm.end - bgm.start).toDouble()
                val len = (totLen * 44100 / 1000).roundToLong().toInt()
                // start places the music on the output timeline, while inS is the offset into the
                // music file.
                val start = (bgm.start.toLong() * 44100 / 1000.0).roundToLong().toInt()
                val inS = (bgm.inMs.toLong() * 44100 / 1000.0).roundToLong().toInt()
                for (k in 0 until len) {
                    val bgmLen = pc.frameCount()
                    var src = inS + k
                    // On wrap, looping restarts from the file's beginning, not from inS. For
                    // example, with bgmLen 1000 and inS 300, k=700 maps to (700-700)%1000 = 0.
                    // Non-looping music stops.
                    if (src >= bgmLen) src = if (bgm.loop && bgmLen > 0) (k - max(0, bgmLen - inS)) % bgmLen else break

                    val off = start + k; if (off * 2 + 1 >= mix.size) break
                    var env = bgm.volume.toDouble()
                    val relMs = k * 1000.0 / 44100
                    if (relMs < 0 || relMs >= totLen) env = 0.0
                    else {
                        val fadeInMs = min(bgm.fadeIn.toDouble(), totLen); val fadeOutMs = min(bgm.fadeOut.toDouble(), totLen)
                        var ec = 1.0
                        if (fadeInMs > 0 && relMs < fadeInMs) ec = relMs / fadeInMs
                        // The fade factor is clamped to [0,1] before it scales the volume.
                        if (fadeOutMs > 0 && relMs > totLen - fadeOutMs) ec *= (totLen - relMs) / fadeOutMs; ec = ec.coerceIn(0.0, 1.0)
                        env *= ec
                    }
                    val bi = src * 2; val oi = off * 2
                    mix[oi] += (pc.coords[bi] * env).toFloat(); mix[oi + 1] += (pc.coords[bi + 1] * env).toFloat()
                }
            }
        }
        for (t in tracks) {
            if (isCancelled()) throw ExportError("CANCELLED", "已取消", null)
            val pc = decodeAudio(t.path); if (pc == null || pc.frameCount() <= 0) continue
            // Only tracks marked "bed" are ducked. Every other track goes to the undocked layer.
            val dst = if (t.duck == "bed") mix else voiceAcc
            val s0 = MediaUtils.millisToSamples(t.start.toDouble()).toInt(); val s1 = min(durSamples, MediaUtils.millisToSamples(min(t.end.toDouble(), durMs)).toInt())
            val inS = MediaUtils.millisToSamples(t.inMs.toDouble()).toInt()
            for (s in s0 until s1) {
                val len = pc.frameCount()
                val j0 = s - s0
                var j = inS + j0
                // Wraps the same way as the music. A non-looping track sets j to -1 and ends its
                // loop.
                if (j >= len) j = if (t.loop && len > 0) (j0 - max(0, len - inS)) % len else -1; if (j < 0) break
                if (j >= len) continue
                val tMs = s * 1000.0 / 44100; var g = 0.0
                // Gain is zero outside [start, end). Inside, the fade ramps are measured from the
                // track's own start and end and capped at 1.
                if (tMs >= t.start && tMs < t.end) { g = t.volume.toDouble(); if (t.fadeIn > 0) g *= min(1.0, (tMs - t.start) / t.fadeIn); if (t.fadeOut > 0) g *= min(1.0, (t.end - tMs) / t.fadeOut) }
                if (g == 0.0) continue; dst[s * 2] += (pc.coords[j * 2] * g).toFloat(); dst[s * 2 + 1] += (pc.coords[j * 2 + 1] * g).toFloat()
            }
        }
        // Voice clips duck over [start, start+duration], and trigger tracks over [start, end].
        val voiceRanges = voices.map { Pair(it.start.toDouble(), (it.start + it.duration).toDouble()) }
        val trigRanges = tracks.filter { it.duck == "trigger" }.map { Pair(it.start.toDouble(), it.end.toDouble()) }
        val dk = plan.duck
        // Duck the bed under voice clips and trigger tracks, in blocks of 256 samples
        if (dk != null && (voiceRanges.isNotEmpty() || trigRanges.isNotEmpty())) {
            // Converts decibels to a linear gain. For example, -12 dB gives about 0.251.
            val depth = 10.0.pow((dk.db / 20.0))
            var s = 0
            while (s < durSamples) {
                val tMs = s * 1000.0 / 44100
                var w = 0.0
                // The divisors are floored at 1 ms to avoid division by zero. The range offsets
                // still use the raw values.
                val atk = max(dk.attack, 1).toDouble()
                val rel = max(dk.release, 1).toDouble()
                // The envelope rises over attack ms before a range and falls over release ms after
                // it, taking the maximum across all ranges. With attack 100 and a range starting
                // at 1000, tMs 950 gives (950-900)/100 = 0.5.
                for (r in voiceRanges) { val env = min((tMs - (r.first - dk.attack)) / atk, (r.second + dk.release - tMs) / rel).coerceIn(0.0, 1.0); w = max(w, env) }
                for (r in trigRanges) {
                    val env = min((tMs - (r.first - dk.attack)) / atk, (r.second + dk.release - tMs) / rel).coerceIn(0.0, 1.0); w = max(w, env); }
                // With depth 0.251 and w 0.5, the gain is 1-0.749*0.5 ≈ 0.626. One gain, taken at
                // the block's first sample, covers 256 samples (about 5.8 ms).
                val gain = (1.0 - (1.0 - depth) * w).toFloat(); val e = min(durSamples, s + 256)
                for (k in s until e) { mix[k * 2] *= gain; mix[k * 2 + 1] *= gain }; s = e
            }
        }
        for (v in voices) {
            if (isCancelled()) throw ExportError("CANCELLED", "已取消", null)
            val pc = decodeAudio(v.path) ?: continue
            // Each voice is cut to its duration and added at full level, with no fade.
            val nn = pc.frameCount(); val nClip = min(nn, (v.duration.toLong() * 44100 / 1000.0).roundToLong().toInt())
            val start = (v.start.toLong() * 44100 / 1000.0).roundToLong().toInt()
            for (k in 0 until nClip) { val off = start + k; if (off * 2 + 1 >= voiceAcc.size) break
                voiceAcc[off * 2] += pc.coords[k * 2]; voiceAcc[off * 2 + 1] += pc.coords[k * 2 + 1] }
        }
        // Added after ducking, so voices and non-bed tracks keep their full level.
        for (s in mix.indices) mix[s] += voiceAcc[s]
        return mix
    }

    /**
     * Every condition must hold: the plan keeps original audio, and the segment is an unfrozen
     * video with its source audio on, a positive volume and a readable file.
     */
    fun mixesSourceAudio(plan: EditPlan, seg: GvSegmentSpec, readable: Boolean): Boolean =
        plan.keepOriginal && seg.kind == "video" && !seg.freeze && seg.orig.on && seg.orig.volume > 0 && readable

    /**
     * Returns the segment's audio already time-stretched, as 44.1 kHz stereo, optionally led by
     * silence, or null when nothing is audible.
     */
    fun loadSegmentAudio(plan: EditPlan, frameSource: FrameSource, seg: Int, frames: Int): FloatArray? {
        val s = plan.segments[seg]
        val retPath = plan.retimed[s.id]
        // A retimed file is returned whole, without any offset or stretching.
        if (retPath != null) return decodeAudio(retPath)?.coords
        if (s.curved) {
            // Without a retimed file, a curved segment is an error unless frameSource.useCache is
            // set, in which case the segment is silent.
            if (!frameSource.useCache) throw ExportError("PLAN", "第 " + (seg + 1) + " 段是曲线变速,计划里没有它的原声小样(retimed)", null)
            return null
        }
        val rev = if (s.reverse) plan.reversed[s.id] else null
        val path = rev?.path ?: s.path!!
        val pc = decodeAudio(path) ?: return null
        var sourceStartMs = frameSource.inPointsMs[seg].toDouble()
        // A reversed clip is read from the reversed file, so its start becomes eMs minus the
        // forward start minus the source span dur times speed.
        if (rev != null) sourceStartMs = rev.eMs - sourceStartMs - s.dur * s.speed
        // Milliseconds to samples at 44.1 kHz, exact for whole milliseconds
        val lead = if (rev != null && sourceStartMs < 0) {
            // The part of a reversed clip that falls before the file's start becomes leading
            // silence in output time. For example, -200 ms at speed 2 gives 100 ms, so
            // (100*441+5)/10 = 4410 samples.
            val leadMs = -sourceStartMs / s.speed
            val leadWhole = leadMs.toLong()
            (if (leadMs >= 0.0 && leadWhole.toDouble() == leadMs) (leadWhole * 441L + 5) / 10
             else floor(leadMs * 44.1 + 0.5).toLong()).toInt()
        } else 0
        // When the silence would fill the whole segment, there is nothing to decode.
        if (lead >= frames) return null
        val valid = max(sourceStartMs, 0.0)
        val validWhole = valid.toLong()
        val start = (if (valid >= 0.0 && validWhole.toDouble() == valid) (validWhole * 441L + 5) / 10
                     else floor(valid * 44.1 + 0.5).toLong()).toInt().coerceIn(0, pc.frameCount())
        // Takes the source frames the output needs, plus a 4096-frame margin, capped at the end of
        // the file. For example, 44100 frames at speed 1.5 gives 66150+4096 = 70246.
        val inCount = min(pc.frameCount() - start, ((frames - lead) * s.speed).toInt() + 4096)
        // Including modification time and length means a rewritten file misses the old cached
        // slices.
        val fileKey = if (path.startsWith("content://")) path else { val f = File(path); path + "@" + f.lastModified() + ":" + f.length() }
        val cacheKey = fileKey + "|" + start + "|" + inCount + "|" + s.speed
        // The stretch runs outside the lock, so two threads may compute the same key. The later
        // put replaces the earlier one and corrects the byte count.
        val timeStretched = synchronized(stretchedCache) { stretchedCache[cacheKey] } ?: run {
            var buf = if (inCount > 0) pc.coords.copyOfRange(start * 2, (start + inCount) * 2) else FloatArray(0)
            // A speed within 1e-6 of 1 skips Sonic and caches the raw slice.
            if (!(abs(s.speed - 1) < 1e-6)) {
                val p = SonicAudioProcessor()
                p.setSpeed(s.speed.toFloat()); p.setPitch(1f)
                // Sonic is fed 16-bit stereo, so the floats are scaled by 32767 and clamped to the
                // short range. A pitch of 1 keeps the pitch while the speed changes.
                p.configure(AudioProcessor.AudioFormat(44100, 2, AudioFormat.ENCODING_PCM_16BIT))
                p.flush()
                val acc = FloatSink()
                acc.data = FloatArray(65536)
                // 16384 bytes hold exactly one 4096-frame chunk of two 2-byte channels.
                val inb = ByteBuffer.allocateDirect(16384).order(ByteOrder.nativeOrder())
                val total = buf.size / 2; var pos = 0
                while (pos < total) {
                    val chunk = min(4096, total - pos); inb.clear()
                    for (fpos in 0 until chunk) { val si = (pos + fpos) * 2
                        inb.putShort((buf[si] * 32767f).roundToInt().coerceIn(-32768, 32767).toShort())
                        inb.putShort((buf[si + 1] * 32767f).roundToInt().coerceIn(-32768, 32767).toShort())
                    }
                    // queueInput may take only part of the buffer, so output is drained between
                    // calls to make room.
                    inb.flip(); while (inb.hasRemaining()) { p.queueInput(inb); drainProcessor(p, acc) }; pos += chunk
                }
                p.queueEndOfStream(); var guard = 0
                // The guard caps the flush at 10000 drains in case the processor never reports
                // that it has ended.
                while (!p.isEnded && guard++ < 10000) { drainProcessor(p, acc) }
                drainProcessor(p, acc)
                p.reset()
                buf = Arrays.copyOf(acc.data, acc.length)
            }
            // Evicts least recently used slices above 64 MiB, skipping the key just stored.
            synchronized(stretchedCache) { stretchedCache.put(cacheKey, buf)?.let { stretchedBytes -= it.size * 4L }; stretchedBytes += buf.size * 4L
                val it2 = stretchedCache.entries.iterator()
                while (stretchedBytes > 64L * 1024 * 1024 && it2.hasNext()) { val e2 = it2.next(); if (e2.key == cacheKey) continue
                    stretchedBytes -= e2.value.size * 4L; it2.remove() } }
            buf
        }
        // Prepends the lead as silent frames in front of the stretched audio.
        if (lead == 0) return timeStretched
        val out = FloatArray(lead * 2 + timeStretched.size)
        System.arraycopy(timeStretched, 0, out, lead * 2, timeStretched.size)
        return out
    }

    /**
     * Pulls Sonic output until it is empty, converting each 16-bit stereo frame to floats and
     * appending them to the sink, which doubles in size when full.
     */
    fun drainProcessor(p: SonicAudioProcessor, sink: FloatSink) {
        while (true) {
            val ob = p.getOutput()
            if (!ob.hasRemaining()) return
            ob.order(ByteOrder.nativeOrder()).asShortBuffer().let { sb ->
                val n = sb.remaining() / 2
                for (k in 0 until n) { val l = sb.get(k * 2) / 32768f; val r = sb.get(k * 2 + 1) / 32768f
                    if (sink.length + 2 > sink.data.size) sink.data = Arrays.copyOf(sink.data, sink.data.size * 2)
                    sink.data[sink.length++] = l; sink.data[sink.length++] = r }
            }
            // The short view does not advance the byte buffer, so this marks it consumed. Without
            // it, hasRemaining would stay true and the loop would reread the same data forever.
            ob.position(ob.limit())
        }
    }
}
