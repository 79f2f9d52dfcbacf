/*
 * Turns an EditPlan into a Media3 Composition whose video sequence is one black still image sized
 * to the exact output length, with an optional WAV mix as a second, audio-only sequence. compose
 * probes every video segment through probeMedia and collects warnings where the source is too
 * short. It then either reuses a cached mix, looked up by a key built from the plan's timing,
 * sources and audio settings, or renders, measures and writes a new mix into the cache directory.
 * probeMedia reads track formats, estimates the keyframe interval and reads container metadata,
 * falling back to an image-size probe when the path does not open as a media container. Both
 * caches are shared across calls, and every read or write of them holds the map's own lock.
 */
package com.galmero.gv_native.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.HashMap
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

object MediaComposer {
    /**
     * Holds VideoProbe values. A local file's key is its path plus modification time and length,
     * so an edited file misses the cache and is probed again; a content URI's key is the URI
     * alone.
     */
    val mediaInfoCache = ModeLinkedMap(0.75f, 64, 1, true)
    /**
     * Maps the compose cache key to a CacheEntry for an earlier mix: its file path, loudness, gain
     * and duration. The path is null when no mix was rendered.
     */
    val compositionCache = ModeLinkedMap(0.75f, 8, 0, true)

    /** 内存吃紧时丢掉探测缓存（可重新探测）。 */
    fun clearProbeCache() = synchronized(mediaInfoCache) { mediaInfoCache.clear() }

    /**
     * Builds the Composition from a prepared frame source and mix without probing or rendering
     * anything, so the cache-hit, skipped-loudness and fresh-render paths of compose all share it.
     */
    fun buildComposition(context: Context, plan: EditPlan, frameSource: FrameSource, warnings: ArrayList<String>, lufs: Double, gainDb: Double, audioFile: File?, audioDurationUs: Long): ComposeResult {
        // Output timeline length in microseconds; for example, 90 frames at 30 fps give 3,000,000
        // µs. Integer division drops any remainder.
        val frameDurationUs = (frameSource.frameMap.frameCount() * 1000000L) / plan.output.fps
        val tmpFile = File(context.cacheDir, "gv_timebase_v1.png")
        // The placeholder is generated only when it is missing or empty. It is written under a
        // unique temporary name and renamed into place, so the final name is only given to a fully
        // written PNG.
        if (!tmpFile.exists() || tmpFile.length() <= 0L) {
            val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.BLACK)
            val pendingFile = File(context.cacheDir, "gv_timebase_${System.nanoTime()}.png")
            FileOutputStream(pendingFile).use { fileOutputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            }
            bitmap.recycle()
            pendingFile.renameTo(tmpFile)
        }
        // The image duration takes milliseconds, so the microsecond length is rounded up:
        // 3,000,001 µs becomes 3001 ms. setDurationUs on the edited item then sets the exact
        // length.
        val mediaItem = MediaItem.Builder().setUri(Uri.fromFile(tmpFile)).setMimeType("image/png").setImageDurationMs((frameDurationUs + 999) / 1000).build()
        // The same holder goes into GvFrameEffect and into ComposeResult, so the effect and the
        // caller reach the same FrameSource object.
        val frameSourceHolder = FrameSourceHolder()
        frameSourceHolder.value = frameSource
        // The still image only supplies a timeline of the right length at the plan's frame rate.
        // The item has no audio effects, and its only video effect is GvFrameEffect.
        val editedMediaItem = EditedMediaItem.Builder(mediaItem).setDurationUs(frameDurationUs).setFrameRate(plan.output.fps).setEffects(Effects(emptyList(), listOf(GvFrameEffect(frameSourceHolder)))).build()
        val itemsList = ArrayList<EditedMediaItemSequence>()
        itemsList.add(EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_VIDEO)).addItem(editedMediaItem).build())
        // Without a mix file the composition has only the video sequence, so the output carries no
        // audio.
        if (audioFile != null) {
            itemsList.add(EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_AUDIO)).addItem(EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(audioFile))).setDurationUs(audioDurationUs).build()).build())
        }
        // warnings is the same list compose filled, handed back to the caller. The mix path is
        // absolute, or null when there is no mix.
        return ComposeResult(frameSource, frameSourceHolder, Composition.Builder(itemsList).build(), warnings, lufs, gainDb, audioFile?.absolutePath)
    }

    /**
     * Returns a Composition with a cached mix, with no audio when calcLoudness is false, or with a
     * freshly rendered and saved mix. isCancelled is checked after probing, passed into renderMix,
     * and checked again after the loudness step when a mix was rendered; each check throws
     * ExportError with code CANCELLED.
     */
    fun compose(context: Context, plan: EditPlan, useCache: Boolean, isCancelled: () -> Boolean, calcLoudness: Boolean): ComposeResult {
        val frameSource = FrameSource(plan, useCache)
        val frameIndex = frameSource.frameMap
        val warnings = ArrayList<String>()
        // Filled only for video segments. The cache key and AudioMixer.renderMix both read it.
        val segmentHasAudio = HashMap<Int, Boolean>()
        // Lets a path used by several segments be probed only once per call, on top of the cache
        // shared across calls inside probeMedia.
        val probeMap = HashMap<String, VideoProbe>()
        plan.segments.forEachIndexed { index, segmentData ->
            if (segmentData.kind == "video") {
                val probeData = try {
                    val path = segmentData.path!!
                    probeMap.getOrPut(path) {
                        this.probeMedia(path)
                    }
                } catch (e: ExportError) {
                    // Keeps the error code but prefixes the segment index, so the message names
                    // the failing segment.
                    throw ExportError(e.code, "[seg $index] ${e.message}", e)
                }
                // Rejects audio-only sources and sources whose dimensions could not be read,
                // because each video segment needs a picture.
                if (!probeData.hasVideo || probeData.width <= 0.0 || probeData.height <= 0.0) {
                    throw ExportError("ASSET", "[seg $index] 第 ${index + 1} 段的视频没有画面", null)
                }
                segmentHasAudio[index] = probeData.hasAudio
                val durationMs = probeData.durationMs
                // Only forward clips are checked against the in-point. For them, a durationMs of 0
                // skips every length check.
                if (!segmentData.reverse && durationMs > 0 && segmentData.inMs >= durationMs) {
                    warnings.add("第 ${index + 1} 段入点超出素材,用的最后一帧")
                } else {
                    if (!segmentData.reverse) {
                        if (!segmentData.freeze && durationMs > 0) {
                            // The source time left after the in-point, which can be negative. The
                            // source time the segment needs is the speed map evaluated at the
                            // segment's output length in ms.
                            val remainingDurationMs = (durationMs - frameSource.inPointsMs[index]).toDouble()
                            val speedMapValue = segmentData.speedMap.evaluate((frameIndex.lengthFrames[index] * 1000.0) / plan.output.fps, segmentData.dur.toDouble())
                            val lastSpeed = segmentData.speedMap.ys[segmentData.speedMap.ys.size - 1]
                            // One output frame of source time at the final speed counts as slack;
                            // at 30 fps and final speed 1 that is about 33.3 ms. Beyond that, the
                            // shortfall divided by the final speed is reported: needing 5000 ms
                            // with 3000 ms left at speed 2 gives (2000 / 2) / 1000 = 1.0 s.
                            if ((lastSpeed * 1000.0) / plan.output.fps + remainingDurationMs < speedMapValue) {
                                warnings.add("第 ${index + 1} 段素材不够长,末帧定格补足约 ${String.format(Locale.US, "%.1f", ((speedMapValue - max(remainingDurationMs, 0.0)) / lastSpeed) / 1000)} 秒")
                            }
                        }
                    } else {
                        // These checks run only when the plan has a reverse spec for the segment
                        // id. aMs and eMs bound the source range of the reversed clip.
                        val reverseSpec = plan.reversed[segmentData.id]
                        if (reverseSpec != null) {
                            val offsetMs = frameSource.inPointsMs[index]
                            val startMs = reverseSpec.aMs
                            val endMs = reverseSpec.eMs
                            val speedMap = segmentData.speedMap
                            val dur = segmentData.dur
                            val outputFps = plan.output.fps
                            val frameCount = frameIndex.lengthFrames[index]
                            // Leading frames whose source time lies past the reversed clip's end
                            var reversePrologCount = 0
                            // The source time of output frame i is counted back from the end of
                            // the covered span (total * dur + in-point) by the speed map value at
                            // the frame centre (i + 0.5). Times are compared in microseconds with
                            // 1 µs of tolerance, so a frame counts when its source time is at or
                            // past eMs plus 1 µs.
                            while (reversePrologCount < frameCount && (endMs - (speedMap.total * dur + offsetMs - speedMap.evaluate((reversePrologCount + 0.5) * 1000.0 / outputFps, dur.toDouble()))) * 1000.0 + 1.0 <= 0.0) {
                                reversePrologCount++
                            }
                            // Trailing frames whose source time lies before the reversed clip's start
                            var reverseTailCount = 0
                            // The limit of frameCount minus the prolog keeps any frame from being
                            // counted in both runs. A frame counts when its source time is at or
                            // before aMs plus 1 µs.
                            while (reverseTailCount < frameCount - reversePrologCount && !((speedMap.total * dur + offsetMs - speedMap.evaluate((frameCount - 1 - reverseTailCount + 0.5) * 1000.0 / outputFps, dur.toDouble())) * 1000.0 > startMs * 1000.0 + 1.0)) {
                                reverseTailCount++
                            }
                            // A single off-range frame is tolerated. Longer runs are reported in
                            // seconds; 15 frames at 30 fps give 0.5 s.
                            if (reverseTailCount > 1) {
                                warnings.add("第 ${index + 1} 段素材不够长,倒放结尾定格补足约 ${String.format(Locale.US, "%.1f", reverseTailCount.toDouble() / plan.output.fps)} 秒")
                            }
                            if (reversePrologCount > 1) {
                                warnings.add("第 ${index + 1} 段素材不够长,倒放开头重复末帧约 ${String.format(Locale.US, "%.1f", reversePrologCount.toDouble() / plan.output.fps)} 秒")
                            }
                        }
                    }
                }
            }
        }
        if (isCancelled()) {
            throw ExportError("CANCELLED", "已取消", null)
        }
        // The key records the fps, the flags, and for each segment its frame range, source
        // identity, speed settings, and any reverse or retime source. It also records background
        // music, voice clips, tracks and ducking. Sections are separated by '|' and segments by
        // ';'.
        val cacheKey = StringBuilder().apply {
            append(plan.output.fps)
            append('|')
            append(plan.keepOriginal)
            append('|')
            append(plan.output.loudnorm)
            append('|')
            append(frameSource.useCache)
            append('|')
            plan.segments.forEachIndexed { index, segmentData ->
                append(segmentData.kind)
                append(',')
                append(frameIndex.startFrames[index])
                append(',')
                append(frameIndex.endFrames[index])
                if (segmentData.kind == "video") {
                    append(',')
                    append(MediaUtils.cacheKey(segmentData.path!!))
                    append(',')
                    append(frameSource.inPointsMs[index])
                    append(',')
                    append(segmentData.speed)
                    append(',')
                    append(segmentData.freeze)
                    append(',')
                    append(segmentData.orig)
                    append(',')
                    append(segmentHasAudio[index])
                    append(',')
                    append(segmentData.dur)
                    // Curved speed maps add all their control points, because the speed value
                    // alone does not describe them.
                    if (segmentData.curved) {
                        append(",c:")
                        append(segmentData.speedMap.xs.joinToString(":"))
                        append('/')
                        append(segmentData.speedMap.ys.joinToString(":"))
                    }
                    val reverseSpec = plan.reversed[segmentData.id]
                    if (segmentData.reverse && reverseSpec != null) {
                        append(",r:")
                        append(MediaUtils.cacheKey(reverseSpec.path))
                        append('@')
                        append(reverseSpec.eMs)
                    }
                    val retimedPath = plan.retimed[segmentData.id]
                    if (retimedPath != null) {
                        append(",t:")
                        append(MediaUtils.cacheKey(retimedPath))
                    }
                }
                append(';')
            }
            append('|')
            val bgm = plan.bgm
            val bgmKey: String? = if (bgm != null) {
                var bgmPath = bgm.path
                // A local path gets its modification time and length appended, so replacing the
                // file at the same path gives a different key. Content URIs are used as they
                // stand.
                if (!bgmPath.startsWith("content://")) {
                    val bgmFile = File(bgmPath)
                    bgmPath = "$bgmPath@${bgmFile.lastModified()}:${bgmFile.length()}"
                }
                "$bgm@$bgmPath"
            } else {
                null
            }
            append(bgmKey)
            append('|')
            // joinToString with no separator argument puts ", " between entries.
            append(plan.voice.joinToString { voiceSpec ->
                "${MediaUtils.cacheKey(voiceSpec.path)}@${voiceSpec.start}:${voiceSpec.duration}"
            })
            append('|')
            append(plan.tracks.joinToString { trackSpec ->
                "${MediaUtils.cacheKey(trackSpec.path)}@${trackSpec.start}:${trackSpec.inMs}:${trackSpec.end}:${trackSpec.volume}:${trackSpec.fadeIn}:${trackSpec.fadeOut}:${trackSpec.loop}:${trackSpec.duck}"
            })
            append('|')
            append(plan.duck)
        }.toString()
        val entry = synchronized(compositionCache) {
            compositionCache[cacheKey] as CacheEntry?
        }
        // A hit is reused only when its mix file still exists or the entry has no mix path. If the
        // file was deleted, the code falls through and renders again.
        if (entry != null && (entry.path == null || File(entry.path).exists())) {
            // Refreshing the modification time keeps the file clear of the ten-minute age check
            // used when pruning the mix directory.
            entry.path?.let { File(it).setLastModified(System.currentTimeMillis()) }
            return buildComposition(context, plan, frameSource, warnings, entry.lufs, entry.gainDb, if (entry.path != null) File(entry.path) else null, entry.durationUs)
        }
        // When loudness is skipped, no audio is rendered, the composition gets no audio track, and
        // nothing is cached. A later call with calcLoudness true therefore still renders the mix.
        if (!calcLoudness) {
            return buildComposition(context, plan, frameSource, warnings, Double.NEGATIVE_INFINITY, 0.0, null, 0L).apply {
                loudnessSkipped = true
            }
        }
        // If renderMix returns null, no file is written, but an entry with a null path is still
        // cached, so later calls skip rendering.
        val renderedAudio = AudioMixer.renderMix(plan, frameSource, segmentHasAudio, isCancelled)
        var gainDb = 0.0
        var lufs = Double.NEGATIVE_INFINITY
        var audioFile: File? = null
        if (renderedAudio != null) {
            // The measured gain is not applied to the samples written below. It travels in
            // ComposeResult as gainDb, together with lufs.
            if (plan.output.loudnorm) {
                val loudnessResult = normalizeLoudness(renderedAudio)
                lufs = loudnessResult.offsetX
                gainDb = loudnessResult.offsetY
            }
            if (isCancelled()) {
                throw ExportError("CANCELLED", "已取消", null)
            }
            val mixDir = File(context.cacheDir, "gv_audio").apply { mkdirs() }
            // The file name comes from the first 20 hex characters of a SHA-1 over the raw float
            // samples, so an identical mix maps to the same file and is reused without being
            // rewritten.
            val digest = MessageDigest.getInstance("SHA-1")
            val sampleBytes = ByteBuffer.allocate(renderedAudio.size * 4)
            sampleBytes.asFloatBuffer().put(renderedAudio)
            digest.update(sampleBytes.array())
            val fileName = "mix_" + digest.digest().joinToString("") { "%02x".format(it) }.take(20) + ".wav"
            audioFile = File(mixDir, fileName)
            // A file shorter than the 44-byte header counts as missing. It is rewritten through a
            // .tmp file that is then renamed into place.
            if (!audioFile.exists() || audioFile.length() < 44L) {
                val tmpAudioFile = File(mixDir, "$fileName.tmp")
                // Data size in bytes: interleaved stereo at 2 bytes per sample. For example,
                // 88,200 floats are 44,100 frames and 176,400 bytes.
                val dataSize = (renderedAudio.size / 2) * 4
                tmpAudioFile.parentFile?.mkdirs()
                BufferedOutputStream(FileOutputStream(tmpAudioFile), 65536).use { outputStream ->
                    // 16-bit stereo PCM WAV header, 44.1 kHz
                    val headerBuffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                    headerBuffer.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(dataSize + 36)
                    headerBuffer.put("WAVE".toByteArray(Charsets.US_ASCII))
                    // Format fields: PCM (1), 2 channels, 44,100 Hz, a byte rate of 176,400
                    // (44,100 × 4), block align 4 and 16 bits per sample.
                    headerBuffer.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16).putShort(1).putShort(2).putInt(44100).putInt(176400).putShort(4).putShort(16)
                    headerBuffer.put("data".toByteArray(Charsets.US_ASCII)).putInt(dataSize)
                    outputStream.write(headerBuffer.array())
                    val chunkBuffer = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN)
                    renderedAudio.forEach { sample ->
                        if (chunkBuffer.remaining() < 2) {
                            outputStream.write(chunkBuffer.array(), 0, chunkBuffer.position())
                            chunkBuffer.clear()
                        }
                        // Each float is scaled by 32767, rounded and clamped. For example, 0.5
                        // becomes 16384, and 1.2 (39,320) clamps to 32767.
                        chunkBuffer.putShort((sample * Short.MAX_VALUE).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
                    }
                    // Writes the last, partly filled chunk.
                    outputStream.write(chunkBuffer.array(), 0, chunkBuffer.position())
                }
                tmpAudioFile.renameTo(audioFile)
            }
            // Paths still referenced by any cache entry are collected under the lock and kept
            // whatever their age.
            val validPaths = synchronized(compositionCache) {
                compositionCache.values.mapNotNull { (it as CacheEntry).path }.toSet()
            }
            // Drop stale mixes that no cache entry refers to any more
            mixDir.listFiles()?.forEach { cachedFile ->
                if (cachedFile.name != fileName && cachedFile.absolutePath !in validPaths && System.currentTimeMillis() - cachedFile.lastModified() > 600000L) {
                    cachedFile.delete()
                }
            }
            audioFile.setLastModified(System.currentTimeMillis())
        }
        // Duration comes from the stereo frame count at 44.1 kHz; for example, 88,200 floats give
        // 1,000,000 µs.
        val audioDuration = if (renderedAudio != null) (renderedAudio.size / 2) * 1000000L / 44100 else 0L
        synchronized(compositionCache) {
            // Stored even when the mix path is null, so the same plan hits the cache next time.
            compositionCache[cacheKey] = CacheEntry(audioFile?.absolutePath, lufs, gainDb, audioDuration)
        }
        return buildComposition(context, plan, frameSource, warnings, lufs, gainDb, audioFile, audioDuration)
    }

    /**
     * Reports dimensions in display orientation, duration, frame rate, HDR transfer, codec,
     * bitrate, first-sample time, an estimated keyframe interval and the creation date.
     * ExportError thrown while reading tracks passes through unchanged. Any other failure switches
     * to MediaUtils.probeImageSize, and its result is cached just like a track-based probe.
     */
    fun probeMedia(path: String): VideoProbe {
        val cacheKey = if (path.startsWith("content://")) path else File(path).let {
            "$path@${it.lastModified()}:${it.length()}"
        }
        synchronized(mediaInfoCache) {
            mediaInfoCache[cacheKey] as VideoProbe?
        }?.let {
            return it
        }
        val extractor = MediaExtractor()
        val probe = try {
            // The open error is kept rather than thrown, so a path that does not open as a media
            // container can fall back to the image probe with the original error.
            val openError: Exception? = try {
                if (!path.startsWith("content://")) {
                    extractor.setDataSource(path)
                } else {
                    // Without an application context, this ExportError is caught just below like
                    // any other open failure and handed to the image probe.
                    val appContext = MediaUtils.appContext ?: throw ExportError("ASSET", "引擎还没初始化,读不了相册素材", null)
                    extractor.setDataSource(appContext, Uri.parse(path), null)
                }
                null
            } catch (e: Exception) {
                e
            }
            if (openError != null) {
                // Not openable as a media container
                extractor.release()
                MediaUtils.probeImageSize(path, openError)
            } else {
                var videoWidth = 0.0
                var videoHeight = 0.0
                var frameRate = 0.0
                var durationUs = 0L
                var videoTrackIndex = -1
                var rotationDegrees = 0
                var hasAudio = false
                var hasVideo = false
                var hdrType = "sdr"
                var codecFamily: String? = null
                var averageBitrate: Long? = null
                var fullRange: Boolean? = null
                // Only the first video track is read and later video tracks are ignored, while any
                // audio track sets hasAudio.
                for (trackIndex in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(trackIndex)
                    val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        // The overall duration is the longest duration among all tracks.
                        durationUs = max(durationUs, format.getLong(MediaFormat.KEY_DURATION))
                    }
                    if (!mime.startsWith("video/") || hasVideo) {
                        if (mime.startsWith("audio/")) {
                            hasAudio = true
                        }
                    } else {
                        // Rotation is brought into the range 0–359; for example, -90 becomes 270.
                        rotationDegrees = ((if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0) % 360 + 360) % 360
                        videoWidth = format.getInteger(MediaFormat.KEY_WIDTH).toDouble()
                        videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT).toDouble()
                        // At 90 or 270 degrees, width and height are swapped, so 1920×1080 stored
                        // with rotation 90 reports 1080×1920.
                        if (rotationDegrees % 180 == 90) {
                            val temp = videoWidth
                            videoWidth = videoHeight
                            videoHeight = temp
                        }
                        frameRate = if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                            // The frame rate can be stored as an integer or a float. getInteger
                            // throws ClassCastException for a float value, and that triggers the
                            // float read.
                            try {
                                format.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
                            } catch (e: ClassCastException) {
                                format.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble()
                            }
                        } else 0.0
                        val colorTransfer = if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) format.getInteger(MediaFormat.KEY_COLOR_TRANSFER) else 0
                        // Only the PQ and HLG transfer functions count as HDR. A missing transfer
                        // key reads as 0 and maps to sdr.
                        hdrType = when (colorTransfer) {
                            MediaFormat.COLOR_TRANSFER_ST2084 -> "pq"
                            MediaFormat.COLOR_TRANSFER_HLG -> "hlg"
                            else -> "sdr"
                        }
                        // Known codecs map to short names. Any other video MIME type keeps its
                        // subtype; for example, video/mp4v-es gives mp4v-es.
                        codecFamily = when (mime) {
                            MediaFormat.MIMETYPE_VIDEO_HEVC -> "hevc"
                            MediaFormat.MIMETYPE_VIDEO_AVC -> "h264"
                            MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION -> "dvh1"
                            MediaFormat.MIMETYPE_VIDEO_VP9 -> "vp9"
                            MediaFormat.MIMETYPE_VIDEO_AV1 -> "av1"
                            else -> mime.substringAfter("video/")
                        }
                        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                            averageBitrate = format.getInteger(MediaFormat.KEY_BIT_RATE).toLong()
                        }
                        fullRange = MediaUtils.readFullRange(format)
                        hasVideo = true
                        videoTrackIndex = trackIndex
                    }
                }
                // A container that opens but has neither track kind fails with ExportError. That
                // error is rethrown below rather than sent to the image probe.
                if (!hasVideo && !hasAudio) {
                    throw ExportError("ASSET", "素材里没有画面也没有声音", null)
                }
                var firstFrameMs: Double? = null
                var gopLength: Int? = null
                if (videoTrackIndex >= 0) {
                    extractor.selectTrack(videoTrackIndex)
                    val firstSampleTime = extractor.sampleTime
                    // Time of the first video sample in ms, or null when the extractor reports a
                    // negative time.
                    firstFrameMs = if (firstSampleTime >= 0L) firstSampleTime / 1000.0 else null
                    // Estimate the keyframe interval from up to 600 samples within the first 10 s
                    var syncSampleCount = 0
                    var frameCount = 0
                    var previousSyncFrame = -1
                    var syncSamplesSumFrames = 0
                    while (frameCount < 600) {
                        val sampleTime = extractor.sampleTime
                        if (sampleTime < 0L || (firstSampleTime >= 0L && (sampleTime - firstSampleTime) > 10000000L)) break
                        if ((extractor.sampleFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                            if (previousSyncFrame >= 0) {
                                // Counts the frames between consecutive keyframes. The first
                                // keyframe only sets the starting point.
                                syncSamplesSumFrames += (frameCount - previousSyncFrame)
                                syncSampleCount++
                            }
                            previousSyncFrame = frameCount
                        }
                        frameCount++
                        if (!extractor.advance()) break
                    }
                    gopLength = when {
                        // Rounded average interval: keyframes at frames 0, 30 and 60 give (60 + 1)
                        // / 2 = 30. If only one keyframe was seen, the number of samples scanned
                        // is used instead.
                        syncSampleCount > 0 -> (syncSamplesSumFrames + (syncSampleCount / 2)) / syncSampleCount
                        frameCount > 0 -> frameCount
                        else -> null
                    }
                    // When the format gave no frame rate but more than one sample was read, 30 fps
                    // is assumed.
                    if (frameRate <= 0.0 && frameCount > 1 && firstSampleTime >= 0L) {
                        frameRate = 30.0
                    }
                }
                var creationTimeMillis: Long? = null
                val retriever = MediaMetadataRetriever()
                try {
                    if (!path.startsWith("content://")) {
                        retriever.setDataSource(path)
                    } else {
                        val appContext = MediaUtils.appContext ?: throw ExportError("ASSET", "引擎还没初始化,读不了相册素材", null)
                        retriever.setDataSource(appContext, Uri.parse(path))
                    }
                    // The container's bitrate is used only when the video track's format had none.
                    if (averageBitrate == null) {
                        averageBitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLongOrNull()
                    }
                    creationTimeMillis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)?.let { MediaUtils.parseDate(it) }
                } catch (e: Exception) {
                    // Metadata is optional; keep what was read so far
                } finally {
                    try {
                        retriever.release()
                    } catch (e: Exception) {
                    }
                }
                // Rounded to the nearest millisecond; for example, 1,234,567 µs becomes 1235 ms.
                val durationMs = (durationUs + 500) / 1000
                val isHdr = hdrType != "sdr"
                val isAigc = MediaUtils.hasAigcMarker(path)
                VideoProbe(path, videoWidth, videoHeight, durationMs.toInt(), frameRate, hasAudio, isHdr, hasVideo, hdrType, rotationDegrees, codecFamily, averageBitrate, creationTimeMillis, firstFrameMs, gopLength, isAigc, fullRange)
            }
        } catch (e: ExportError) {
            // ExportError passes through unchanged. Any other exception from reading the tracks
            // falls back to the image-size probe.
            throw e
        } catch (e: Exception) {
            MediaUtils.probeImageSize(path, e)
        } finally {
            try {
                extractor.release()
            } catch (e: Exception) {
            }
        }
        // Stored under the same key checked at the start, whether the result came from the tracks
        // or from the image fallback.
        synchronized(mediaInfoCache) {
            mediaInfoCache[cacheKey] = probe
        }
        return probe
    }
}
