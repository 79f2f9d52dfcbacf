/*
 * Decodes one video segment with MediaExtractor and MediaCodec into a SurfaceTexture, mapping
 * output frame numbers to source times through a speed curve and an optional proxy or reversed
 * file. The constructor opens the file, picks the first video track, reads rotation, size and
 * colour info, finds the first sample time at or after the start, seeks there and builds the
 * decoder on a Surface. advanceToFrame drives the work: it maps a frame to a time with
 * frameTimeUs, decides whether to seek, pulls buffers through decodeNextFrame and hands the chosen
 * one to renderFrame, which waits on lock for the frame-available callback from the shared
 * frameHandler thread. A source built detached has its texture latched later by attachTexture on
 * the GL thread, and stopAndRelease tears down the codec before the other resources.
 */
package com.galmero.gv_native.engine

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.util.concurrent.Semaphore
import kotlin.math.absoluteValue

class VideoSegmentSource(
    path: String,
    startMs: Int,
    val speedMap: PiecewiseCurve,
    val spanMs: Int,
    val frameRate: Int,
    val lastFrame: Int,
    val segment: Int,
    detached: Boolean,
    val proxy: ProxyMedia?,
    val reversed: ReversedSpec?,
) {

    /**
     * Start in microseconds; the 1000L makes the product a Long, since Int microseconds would
     * overflow past about 35.8 minutes.
     */
    private val startUs = startMs * 1000L
    /**
     * Without a proxy, a reversed source still gets a ProxyMedia built from its path, so opening and
     * time mapping use that file.
     */
    private val readFrom: ProxyMedia? = proxy ?: reversed?.let { source -> ProxyMedia(true, source.path, 0, 0, 0L) }
    private val extractor: MediaExtractor = MediaExtractor()
    /**
     * lock and frameAvailable form the handshake between the frame-available listener, which runs
     * on frameHandler's thread, and renderFrame, which waits for it.
     */
    @JvmField internal val lock = Object()
    @JvmField internal var frameAvailable = false

    /**
     * Composition time of the last rendered frame, or -1 when nothing has been rendered since
     * creation or the last seekToTime.
     */
    private var lastOutputUs = -1L
    /**
     * Samples queued since the last seek; together with gotOutputFormat it tells seekToTime
     * whether the codec has anything to flush.
     */
    private var inputSampleCount = 0
    /**
     * Set once the codec has produced any output buffer or format change.
     */
    private var gotOutputFormat = false

    internal var codec: MediaCodec
    private var codecName: String
    private var surface: Surface
    private var surfaceTexture: SurfaceTexture
    private var textureId = 0
    /**
     * True when surfaceTexture is bound to a GL texture made here, so frames can be latched at
     * once and the texture deleted on release.
     */
    private var ownsTexture = false

    /**
     * Set when a frame went to a still-detached texture and waits for attachTexture to latch it.
     */
    var pendingRender = false
    /**
     * Set by stopAndRelease so the codec is stopped and released once.
     */
    var released = false

    private val trackFormat: MediaFormat
    val rotation: Int
    val durationUs: Long
    var width: Int = 0
    var height: Int = 0
    /**
     * True for an HDR transfer when there is no proxy carrying an effect and no reversed source.
     */
    private val hdrToSdr: Boolean
    /**
     * Stays 0 unless hdrToSdr, then 2 for HLG and 1 for other HDR transfers.
     */
    var colorMode: Int = 0
    var colorStandard: Int = 0
    var colorMatrix: FloatArray? = null
    var maxLuminance: Float = 1000f
    /**
     * Composition time of the earliest sample at or after the start; decoded buffers before it are
     * dropped, and forward frame times are offset from it.
     */
    val firstPtsUs: Long
    /**
     * Input gets end of stream once a sample's mapped time exceeds this.
     */
    private var endPtsUs: Long = 0
    private var inputEos = false
    private var outputDone = false
    /**
     * When set, the next advanceToFrame reseeks before decoding.
     */
    var seekPending = false
    /**
     * Index of a decoded buffer held but not yet rendered or released, with its time in
     * outputPtsUs; -1 means none is held.
     */
    private var outputBufferIndex = -1
    private var outputPtsUs = 0L
    private var outputEos = false
    val bufferInfo: MediaCodec.BufferInfo = MediaCodec.BufferInfo()
    internal var debugLabel = ""

    init {
        val videoTrack: Int
        try {
            if ((readFrom?.path ?: path).startsWith("content://")) {
                val ctx = MediaUtils.appContext
                    ?: throw ExportError(
                        "ASSET",
                        "引擎还没初始化,读不了相册素材",
                        null,
                    )
                extractor.setDataSource(ctx, Uri.parse(readFrom?.path ?: path), null)
            } else {
                extractor.setDataSource(readFrom?.path ?: path)
            }
        } catch (e: Exception) {
            // The extractor is released before each throw in init, since the caller gets no object
            // to release.
            extractor.release()
            throw ExportError(
                "ASSET",
                "[seg $segment] 第 ${segment + 1} 段的视频打不开",
                e,
            )
        }

        videoTrack = run {
            var result = -1
            // Takes the first track whose MIME type starts with video/; tracks without a MIME type
            // are skipped.
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/")) {
                    result = i
                    break
                }
            }
            result
        }
        if (videoTrack < 0) {
            extractor.release()
            throw ExportError(
                "ASSET",
                "[seg $segment] 第 ${segment + 1} 段的视频没有画面",
                null,
            )
        }
        extractor.selectTrack(videoTrack)
        trackFormat = extractor.getTrackFormat(videoTrack)
        val rawRot = if (trackFormat.containsKey(MediaFormat.KEY_ROTATION)) trackFormat.getInteger(MediaFormat.KEY_ROTATION) else 0
        // Normalised into 0..359, e.g. -90 gives (-90 % 360 + 360) % 360 = 270.
        rotation = ((rawRot % 360) + 360) % 360
        durationUs = if (trackFormat.containsKey(MediaFormat.KEY_DURATION)) trackFormat.getLong(MediaFormat.KEY_DURATION) else 0L
        width = trackFormat.getInteger(MediaFormat.KEY_WIDTH)
        height = trackFormat.getInteger(MediaFormat.KEY_HEIGHT)
        val colorTransfer = if (trackFormat.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) trackFormat.getInteger(MediaFormat.KEY_COLOR_TRANSFER) else 0
        hdrToSdr = MediaUtils.isHdrTransfer(colorTransfer) && (proxy == null || !proxy.hasEffect) && reversed == null
        if (hdrToSdr) {
            colorMode = if (colorTransfer == MediaFormat.COLOR_TRANSFER_HLG) 2 else 1
            maxLuminance = MediaUtils.readMaxLuminance(trackFormat)
        } else if (!MediaUtils.isHdrTransfer(colorTransfer)) {
            colorStandard = MediaUtils.getColorStandard(trackFormat)
            colorMatrix = ColorMatrices.getTransformMatrix(colorStandard, 0, false)
        }

        // With a reversed source, the target lies before every sample, so the earliest one is taken.
        firstPtsUs = findSyncTimeUs(if (reversed != null)
            -2305843009213693952L else startUs - 500)
        // Example: with lastFrame 59 this is frameTimeUs(60) plus 500,000 µs, so input runs half a
        // second past the frame after the last one needed.
        endPtsUs = (frameTimeUs(lastFrame + 1) + 500000.0).toLong()
        // Forward sources start the extractor at the earlier of start and firstPtsUs, converted to
        // extractor time; reversed ones at firstPtsUs.
        val seekTo = if (reversed != null) firstPtsUs else minOf(startUs, firstPtsUs)
        extractor.seekTo(toExtractorTime(seekTo), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

        // A detached SurfaceTexture has no GL texture yet; attachTexture binds one later on the GL
        // thread.
        if (detached) {
            surfaceTexture = PlatformCalls.createDetachedSurfaceTexture()
        } else {
            textureId = MediaUtils.createOesTexture()
            surfaceTexture = SurfaceTexture(textureId)
            ownsTexture = true
        }
        // The listener is posted to the shared frameHandler thread, so renderFrame can block on
        // lock while the callback still runs.
        surfaceTexture.setOnFrameAvailableListener(
            { synchronized(lock) { frameAvailable = true; lock.notifyAll() } },
            frameHandler.value,
        )
        surface = Surface(surfaceTexture)

        val decoderFormat = MediaFormat(trackFormat)
        // Rotation is zeroed for the decoder so it does not rotate its output itself; the angle
        // stays available through rotation.
        decoderFormat.setInteger(MediaFormat.KEY_ROTATION, 0)
        val (mediaCodec, decodeError) = MediaUtils.createDecoder(
            trackFormat = trackFormat,
            decoderFormat = decoderFormat,
            width = width,
            height = height,
            outputSurface = surface,
        )
        // On failure the surface, texture and extractor made above are released before the error
        // is thrown.
        if (mediaCodec == null) {
            releaseResources(deleteGlTexture = true)
            throw wrapDecoderError(decodeError, segment)
        }
        codec = mediaCodec
        codecName = try { codec.name } catch (_: Exception) { "?" }
    }

    /**
     * Rewraps an ExportError with the segment prefix and its own code; a CodecException for
     * insufficient resources becomes RESOURCE, anything else, including a null cause, DECODE.
     */
    private fun wrapDecoderError(cause: Exception?, seg: Int): ExportError {
        if (cause is ExportError) {
            return ExportError(
                cause.code,
                "[seg $seg] 第 ${seg + 1} 段:${cause.message}",
                cause,
            )
        }
        val isBusy = cause is MediaCodec.CodecException &&
            cause.errorCode == MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE
        return ExportError(
            if (isBusy) "RESOURCE" else "DECODE",
            "[seg $seg] 第 ${seg + 1} 段的视频解不了码:${cause?.message}",
            cause,
        )
    }

    /**
     * Frame i is sampled at its centre, (i + 0.5) * 1000 / frameRate ms. At 30 fps frame 0 is
     * about 16.67 ms. With a reversed source the result counts back from reversed.eMs.
     */
    fun frameTimeUs(i: Int): Double {
        // Example at 30 fps: frame 2 gives 2.5 * 1000 / 30 = 83.3 ms, which speedMap.evaluate maps
        // to a source offset in ms.
        val frameMs = (i.toDouble() + 0.5) * 1000.0 / frameRate
        val seg = spanMs.toDouble()
        if (reversed != null) {
            val originMs = startUs / 1000.0
            // As frameMs rises, evaluate rises, tCurr falls, and the returned time in the reversed
            // file rises.
            val tCurr = speedMap.total * seg + originMs - speedMap.evaluate(frameMs, seg)
            return 1 + (reversed.eMs - tCurr) * 1000.0
        } else {
            // Forward frames sit at firstPtsUs plus the curve's output converted from ms to µs.
            val segBase = firstPtsUs.toDouble()
            return segBase + speedMap.evaluate(frameMs, seg) * 1000.0 - 1
        }
    }

    private fun toExtractorTime(compositionUs: Long): Long {
        // Inverse of mapSamplePts: subtracts the table's first time, or offsetUs without a table,
        // and clamps at 0.
        val info = readFrom ?: return compositionUs
        val table = info.sampleTable.value
        return if (table != null) maxOf(0L, compositionUs - table.ptsUs[0])
        else maxOf(0L, compositionUs - info.offsetUs)
    }

    private fun findSyncTimeUs(targetUs: Long): Long {
        // The target is clamped to 0 before conversion and to durationUs when known, so the seek
        // stays within the file.
        val etStart = toExtractorTime(targetUs.coerceAtLeast(0))
        val etEnd = if (durationUs > 0) minOf(etStart, durationUs) else etStart
        extractor.seekTo(maxOf(0, etEnd), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        var lastSync = Long.MIN_VALUE
        // Samples arrive in decode order, so times can go back and forth; the loop keeps the
        // smallest time at or past the target and the largest time seen.
        var foundCandidate = Long.MAX_VALUE
        var guard = 0
        while (guard++ < 4000) {
            val st = extractor.sampleTime
            if (st < 0) break
            val pts = mapSamplePts(st)
            lastSync = maxOf(lastSync, pts)
            if (pts >= targetUs && pts < foundCandidate) foundCandidate = pts
            // Once a candidate exists, scanning stops at the first sample more than 1 s past the
            // target, and in any case after 4000 samples.
            if (foundCandidate != Long.MAX_VALUE && pts > maxOf(targetUs, 0) + 1_000_000L) break
            if (!extractor.advance()) break
        }
        // Example: target 2,000,000 µs with samples every 33,333 µs gives 2,033,313; if no sample
        // reaches the target, the largest time seen, floored at 0, is returned.
        return if (foundCandidate != Long.MAX_VALUE) foundCandidate else maxOf(0, lastSync)
    }

    fun advanceToFrame(frame: Int, deadlineNs: Long, canSeek: Boolean): Boolean {
        val ft = frameTimeUs(frame)
        // A pending seek restarts just past the last shown frame, or at the target if none was
        // shown.
        if (seekPending) {
            seekPending = false
            seekToTime(if (lastOutputUs >= 0) lastOutputUs + 1.0 else ft)
        }
        // With a deadline set and a frame within 100 ms of the target already shown, that frame is
        // kept and nothing is decoded.
        if (deadlineNs > 0L && lastOutputUs >= 0 && (ft - lastOutputUs).absoluteValue <= 100000.0)
            return true

        if (canSeek) {
            // The pivot is where decoding stands: the held buffer's time, else the last shown
            // frame, else firstPtsUs.
            var pivotUs = if (outputBufferIndex >= 0) outputPtsUs else lastOutputUs
            if (pivotUs < 0) pivotUs = firstPtsUs
            // Going back needs a seek because decoding only moves forward; going ahead seeks only
            // when willScrubForward finds a key frame worth jumping to.
            val needsSeekBack = (lastOutputUs >= 0 && ft <= lastOutputUs)
            if (needsSeekBack || willScrubForward(ft, pivotUs)) seekToTime(ft)
        }

        val start = System.nanoTime()
        val wallLimitNs = if (deadlineNs > 0L) start + deadlineNs else Long.MAX_VALUE
        var guard = 0
        while (guard++ < 100_000) {
            // Each pass holds one buffer below ft and peeks at the next: if that one is also below
            // ft, the held one is dropped unrendered; otherwise the held one is rendered as the
            // last frame before ft. A buffer at or past ft stays held for a later call.
            if (outputBufferIndex < 0 && !outputDone) decodeNextFrame()
            if (outputBufferIndex < 0) break
            if (outputPtsUs >= ft) break

            val eos = outputEos
            val bufIdx = outputBufferIndex
            val bufPts = outputPtsUs
            outputBufferIndex = -1

            // Past the wall-clock limit, the frame in hand is shown at once even though the target
            // is not reached.
            if (System.nanoTime() > wallLimitNs) {
                renderFrame(bufIdx, bufPts)
                break
            }
            if (!eos && !outputDone) decodeNextFrame()

            val hasMore = outputBufferIndex >= 0 && outputPtsUs < ft
            if (hasMore) codec.releaseOutputBuffer(bufIdx, false)
            else {
                renderFrame(bufIdx, bufPts)
                break
            }
        }

        // A reversed source with nothing shown yet gets its first held frame even if it lies past
        // the target.
        if (lastOutputUs < 0 && reversed != null && outputBufferIndex >= 0) {
            val bufIdx = outputBufferIndex
            outputBufferIndex = -1
            renderFrame(bufIdx, outputPtsUs)
        }
        // True when some frame has been shown since the last seek.
        return lastOutputUs >= 0
    }

    /**
     * Runs until a buffer at or after firstPtsUs is held or output is done, feeding input without
     * blocking and polling output for up to 10 ms per pass.
     */
    private fun decodeNextFrame() {
        var eosWait = 0
        while (!outputDone) {
            var fed = 0
            // At most 8 samples per pass, stopping early when no input buffer is free.
            while (!inputEos && fed++ < 8) {
                val idx = codec.dequeueInputBuffer(0)
                if (idx < 0) break
                val buf = codec.getInputBuffer(idx) ?: break
                val size = extractor.readSampleData(buf, 0)
                val rawUs = extractor.sampleTime
                var timestampUs = rawUs
                if (rawUs >= 0) timestampUs = mapSamplePts(rawUs)
                inputSampleCount++
                if (size < 0 || rawUs < 0 || timestampUs > endPtsUs) {
                    codec.queueInputBuffer(idx, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputEos = true
                    break
                } else {
                    codec.queueInputBuffer(idx, 0, size, timestampUs, 0)
                    extractor.advance()
                }
            }

            val outIdx = codec.dequeueOutputBuffer(bufferInfo, 10_000)
            if (outIdx >= 0 || outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                gotOutputFormat = true
            when {
                outIdx >= 0 -> {
                    val eos = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    // An empty end-of-stream buffer ends output with nothing held.
                    if (bufferInfo.size <= 0 && eos) {
                        codec.releaseOutputBuffer(outIdx, false)
                        outputDone = true
                        return
                    } else if (bufferInfo.presentationTimeUs < firstPtsUs) {
                        codec.releaseOutputBuffer(outIdx, false)
                        if (eos) outputDone = true
                    } else {
                        outputBufferIndex = outIdx
                        outputPtsUs = bufferInfo.presentationTimeUs
                        outputEos = eos
                        if (eos) outputDone = true
                        return
                    }
                }
                outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val outFmt = codec.outputFormat
                    try {
                        val cl = if (outFmt.containsKey(MediaFormat.KEY_CROP_LEFT)) outFmt.getInteger(MediaFormat.KEY_CROP_LEFT) else -1
                        val cr = if (outFmt.containsKey(MediaFormat.KEY_CROP_RIGHT)) outFmt.getInteger(MediaFormat.KEY_CROP_RIGHT) else -1
                        val ct = if (outFmt.containsKey(MediaFormat.KEY_CROP_TOP)) outFmt.getInteger(MediaFormat.KEY_CROP_TOP) else -1
                        val cb = if (outFmt.containsKey(MediaFormat.KEY_CROP_BOTTOM)) outFmt.getInteger(MediaFormat.KEY_CROP_BOTTOM) else -1
                        // Crop bounds are inclusive, e.g. left 0 and right 1919 give width 1920.
                        if (cl >= 0 && cr > cl && ct >= 0 && cb > ct) {
                            width = cr - cl + 1
                            height = cb - ct + 1
                        }

                        // The output format picks the matrix only when the track gave no colour
                        // standard and there is no HDR conversion, effect proxy or reversal.
                        if (!hdrToSdr && colorStandard == 0 && (proxy == null || !proxy.hasEffect) && reversed == null) {
                            val outStandard = MediaUtils.getColorStandard(outFmt)
                            val outTransfer = MediaUtils.getColorTransfer(outFmt)
                            colorMatrix = ColorMatrices.getTransformMatrix(
                                0, outStandard, MediaUtils.isHdrTransfer(outTransfer),
                            )
                        }
                        Log.i("GvVideoSource", "seg $segment 输出格式 $outFmt")
                    } catch (_: Exception) {}
                }
                else -> {
                    // Try-again and other info codes land here; after input end, 300 empty polls
                    // of 10 ms, about 3 s, end the output.
                    if (inputEos) {
                        eosWait++
                        if (eosWait > 300) { outputDone = true; return }
                    }
                }
            }
        }
    }

    private fun mapSamplePts(rawPts: Long): Long {
        // Maps extractor time to composition time: unchanged without readFrom, plus offsetUs
        // without a table.
        val info = readFrom ?: return rawPts
        val table = info.sampleTable.value ?: return rawPts + info.offsetUs
        val ts = table.ptsUs
        val target = rawPts + ts[0]
        var lo = 0
        var hi = ts.size
        // Binary search for the first entry above the target; it needs ptsUs in ascending order.
        while (lo < hi) {
            val m = (lo + hi) ushr 1
            if (ts[m] <= target) lo = m + 1 else hi = m
        }
        // The nearer neighbour wins, with ties going to the lower one. Example: ptsUs [1000,
        // 34333, 67666] and raw 33000 give target 34000 and lo 1, with distances 33000 and 333, so
        // 34333.
        val lower = if (lo <= 0) 0 else if (lo >= ts.size) ts.size - 1
            else if (target - ts[lo - 1] <= ts[lo] - target) lo - 1 else lo
        return ts[lower]
    }

    /**
     * With a table, true when the last key frame at or before the target lies more than 50 ms past
     * the pivot. keyFlags runs parallel to ptsUs. Without a table, true when the target is
     * more than 1.5 s ahead.
     */
    private fun willScrubForward(targetUs: Double, pivotUs: Long): Boolean {
        val table = readFrom?.sampleTable?.value
        if (table != null) {
            val ts = table.ptsUs
            var lo = 0
            var hi = ts.size
            // end is the target minus 1 µs, floored like seekToTime, so the key frame found is the
            // one a seek to the target would land on.
            val end = maxOf(if (reversed == null) minOf(startUs, firstPtsUs) else firstPtsUs, targetUs.toLong() - 1L)
            while (lo < hi) { val m = (lo + hi) ushr 1; if (ts[m] <= end) lo = m + 1 else hi = m }
            var kf = -1
            for (i in lo - 1 downTo 0) {
                if (table.keyFlags[i]) { kf = i; break }
            }
            val kfTime = if (kf >= 0) ts[kf] else Long.MIN_VALUE
            // Example: a key frame at 2,000,000 with pivot 1,900,000 gives true; with pivot
            // 1,960,000 it gives false, since 2,000,000 is not above 2,010,000.
            return kfTime != Long.MIN_VALUE && kfTime > pivotUs + 50_000L
        }
        // Example: target 3,000,000 and pivot 1,000,000 lie 2 s apart, so a seek is taken.
        return (targetUs - pivotUs) > 1_500_000.0
    }

    private fun renderFrame(bufferIdx: Int, presentationUs: Long) {
        // The flag is cleared before release so a callback from an earlier frame cannot satisfy
        // this wait.
        synchronized(lock) { frameAvailable = false }
        codec.releaseOutputBuffer(bufferIdx, true)
        synchronized(lock) {
            // Waits up to 3 s for the callback, looping on wakeups that come before the flag is
            // set.
            val deadline = System.nanoTime() + 3_000_000_000L
            while (!frameAvailable) {
                val remain = (deadline - System.nanoTime()) / 1_000_000L
                if (remain <= 0L) throw ExportError(
                    "DECODE",
                    "[seg $segment] 第 ${segment + 1} 段的视频等不到解码画面",
                    null,
                )
                lock.wait(remain)
            }
            frameAvailable = false
        }
        lastOutputUs = presentationUs
        // An owned texture is latched now; a detached one cannot be, so attachTexture latches it
        // later.
        if (ownsTexture) {
            surfaceTexture.updateTexImage()
            surfaceTexture.getTransformMatrix(texMatrix)
            pendingRender = false
        } else {
            pendingRender = true
        }
    }

    /**
     * Texture transform of the latest latched frame, filled by renderFrame or attachTexture.
     */
    val texMatrix = FloatArray(16)

    /** 在 GL 线程上接管预热时脱离的解码纹理并取下待取的一帧，返回 OES 纹理名。 */
    fun attachTexture(): Int {
        // Later calls skip the attach, return the same texture and latch only when a frame is
        // pending.
        if (!ownsTexture) {
            textureId = MediaUtils.createOesTexture()
            surfaceTexture.attachToGLContext(textureId)
            ownsTexture = true
        }
        if (pendingRender) {
            surfaceTexture.updateTexImage()
            surfaceTexture.getTransformMatrix(texMatrix)
            pendingRender = false
        }
        return textureId
    }

    fun seekToTime(targetUs: Double) {
        // The floor matches the constructor's seek start, so sampleTs never goes before the
        // segment's first position.
        val floorUs = if (reversed != null) firstPtsUs
            else minOf(startUs, firstPtsUs)
        val sampleTs = maxOf(floorUs, targetUs.toLong() - 1L)
        if (outputBufferIndex >= 0) outputBufferIndex = -1
        // A flush happens only when the codec has been fed or has produced output; before the
        // output format appears a flush also drops the codec config data, so it is queued again.
        if (inputSampleCount > 0 || gotOutputFormat) {
            codec.flush()
            if (!gotOutputFormat) {
                MediaUtils.queueCodecConfig(codec, trackFormat)
            }
        }
        // The resets let decodeNextFrame feed from the new position and make advanceToFrame treat
        // nothing as shown.
        inputSampleCount = 0
        extractor.seekTo(toExtractorTime(sampleTs), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        inputEos = false
        outputDone = false
        outputEos = false
        lastOutputUs = -1L
    }

    /**
     * Frees the surface, surface texture, GL texture and extractor, swallowing each failure so the
     * rest still run; the codec is left to stopAndRelease.
     */
    fun releaseResources(deleteGlTexture: Boolean) {
        try { surface.release() } catch (_: Exception) {}
        try { surfaceTexture.release() } catch (_: Exception) {}
        // The GL texture is deleted only when made here and requested; glDeleteTextures works on
        // the calling thread's current GL context.
        if (ownsTexture && deleteGlTexture && textureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        }
        try { extractor.release() } catch (_: Exception) {}
    }

    companion object {
        // 10-bit and HDR profiles per MIME type.
        val codecCapabilities: Map<String, Set<Int>> = mapOf(
            MediaFormat.MIMETYPE_VIDEO_HEVC to setOf(
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus,
            ),
            MediaFormat.MIMETYPE_VIDEO_VP9 to setOf(
                MediaCodecInfo.CodecProfileLevel.VP9Profile2,
                MediaCodecInfo.CodecProfileLevel.VP9Profile3,
                MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR,
                MediaCodecInfo.CodecProfileLevel.VP9Profile3HDR,
                MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR10Plus,
                MediaCodecInfo.CodecProfileLevel.VP9Profile3HDR10Plus,
            ),
            MediaFormat.MIMETYPE_VIDEO_AV1 to setOf(
                MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10,
                MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10,
                MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10Plus,
            ),
            MediaFormat.MIMETYPE_VIDEO_AVC to setOf(
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10,
            ),
        )

        /**
         * Created on first access with 16 permits.
         */
        @JvmField val decodeBudget = lazy { Semaphore(16) }
        /**
         * One thread, started on first use, serves the frame callbacks of every source.
         */
        internal val frameHandler = lazy { Handler(HandlerThread("GvDecoderFrames").also { it.start() }.looper) }

        /**
         * The codec is stopped and released before the surface it renders into; released makes
         * repeat calls do nothing.
         */
        internal fun stopAndRelease(p: VideoSegmentSource) {
            val c = p.codec
            if (!p.released) {
                p.released = true
                try { c.stop() } catch (_: Exception) {}
                try { c.release() } catch (_: Exception) {}
                p.releaseResources(deleteGlTexture = true)
            }
        }
    }
}
