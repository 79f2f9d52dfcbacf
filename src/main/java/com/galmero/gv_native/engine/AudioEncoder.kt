/*
 * Encodes interleaved float PCM to AAC with a platform MediaCodec and stores it as an MP4 audio
 * track through Media3's Mp4Muxer. encodeAac runs one loop that feeds 16-bit input and drains
 * encoded frames. It then moves every timestamp back by the encoder delay, drops frames past the
 * input length and appends an empty end-of-stream sample. encodeToFile passes that list through
 * writeSamples into a temporary .part file. Once per two seconds of input, the notifier may block
 * the loop or throw on cancellation.
 */
package com.galmero.gv_native.engine

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

object AudioEncoder {
    /** @return Pair<output format, samples> */
    fun encodeAac(
        pcm: FloatArray,
        sampleRate: Int,
        channels: Int,
        bitrate: Int,
        notifier: ProgressNotifier?,
    ): Pair<MediaFormat, List<TimedBytes>> {
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels)
        fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536)
        val codec = try {
            MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        } catch (e: Exception) {
            throw ExportError("ENCODE", "没有 AAC 编码器", e)
        }
        // The name only steers the delay choice below; if reading it fails, the name-based branch
        // is simply not taken.
        val codecName = try {
            codec.name ?: ""
        } catch (_: Exception) {
            ""
        }
        try {
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            // Feeds 2048 frames of silence past the end of pcm, e.g. 96000 stereo floats give
            // 48000 + 2048 = 50048 frames, so the last real audio still comes out after the delay
            // shift.
            val maxFrames = pcm.size / channels + 2048
            var inPos = 0
            val inInfo = MediaCodec.BufferInfo()
            val out = mutableListOf<TimedBytes>()
            var outFmt: MediaFormat? = null
            var endInput = false
            var endIdle = 0
            while (true) {
                if (!endInput) {
                    val inIndex = codec.dequeueInputBuffer(5_000)
                    if (inIndex >= 0) {
                        val ib = codec.getInputBuffer(inIndex)!!
                        ib.order(ByteOrder.nativeOrder()); ib.clear()
                        val remain = maxFrames - inPos
                        // Each frame takes channels * 2 bytes of 16-bit audio, so a buffer with
                        // capacity 65536 in stereo holds 16384 frames.
                        val framesInBatch = minOf(remain, ib.capacity() / (channels * 2))
                        // Once all frames are queued, an empty buffer flagged END_OF_STREAM goes
                        // in, timed just after the last frame.
                        if (framesInBatch <= 0) {
                            codec.queueInputBuffer(
                                inIndex, 0, 0, inPos.toLong() * 1_000_000L / sampleRate,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            endInput = true
                        } else {
                            var ci = 0
                            repeat(framesInBatch * channels) {
                                // Indices past the end of pcm become the zero padding.
                                val v = if (inPos * channels + ci < pcm.size) pcm[inPos * channels + ci] else 0f
                                // Scales to 16-bit and clamps, e.g. 1.2f gives 39320, clamped to
                                // 32767, while -1f gives -32767.
                                ib.putShort(
                                    (v * 32767f).roundToInt().coerceIn(
                                        -32768,
                                        32767,
                                    ).toShort(),
                                )
                                ci++
                            }
                            codec.queueInputBuffer(
                                inIndex, 0, framesInBatch * channels * 2,
                                inPos.toLong() * 1_000_000L / sampleRate, 0,
                            )
                            inPos += framesInBatch
                            // True for the batch that crosses a multiple of two seconds, e.g. at
                            // 44100 Hz inPos goes from 87552 to 88576, and 88576 % 88200 = 376 <
                            // 1024.
                            if (inPos % (sampleRate * 2) < framesInBatch) {
                                notifier?.checkCancelled()
                            }
                        }
                    }
                }
                // Output is drained on every pass, so encoded frames are collected while input is
                // still being queued.
                val oi = codec.dequeueOutputBuffer(inInfo, 5_000)
                if (oi >= 0) {
                    val ob = codec.getOutputBuffer(oi)
                    // Codec-config and empty buffers are skipped; the AAC setup data reaches the
                    // muxer through the output format instead.
                    if (ob != null && inInfo.size > 0 && inInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        ob.position(inInfo.offset)
                        ob.limit(inInfo.offset + inInfo.size)
                        out.add(
                            TimedBytes(ByteArray(inInfo.size).also { ob.get(it) },
                                inInfo.presentationTimeUs, inInfo.flags),
                        )
                    }
                    codec.releaseOutputBuffer(oi, false)
                    if (inInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                } else if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Required: without a format-changed event the method throws below.
                    outFmt = codec.outputFormat
                } else if (endInput) {
                    // 输入已送完却迟迟等不到 END_OF_STREAM：空转次数太多就直接收尾
                    endIdle++
                    if (endIdle > 2_000) {
                        break
                    }
                }
            }
            outFmt ?: throw ExportError("ENCODE", "AAC 编码器没给格式", null)
            // 编码器报了 "encoder-delay" 就用它；c2 / OMX.google 软编或没报时按 2048 算，
            // 再把所有时间戳整体往前挪掉这段延迟。
            val aacEncDelayPad: Int =
                if (codecName == "c2.android.aac.encoder" || codecName.contains("OMX.google.aac")) {
                    2048
                } else if (outFmt.containsKey(MediaFormat.KEY_ENCODER_DELAY)) {
                    outFmt.getInteger(MediaFormat.KEY_ENCODER_DELAY).takeIf { it > 0 } ?: 2048
                } else 2048
            // e.g. 2048 frames at 44100 Hz gives round(46439.9) = 46440 us.
            val delayUs = (Math.round(aacEncDelayPad.toDouble() * 1_000_000.0 / sampleRate)).toLong()
            val targetDurUs = (Math.round(
                (pcm.size / channels).toDouble() * 1_000_000.0 / sampleRate,
            )).toLong()
            // The first frames end up with negative timestamps, e.g. 0 - 46440, and are kept.
            val shifted = ArrayList<TimedBytes>(out.map { TimedBytes(it.data, it.ts - delayUs, it.flags) })
            // Frames whose shifted time is at or past the input length are dropped, so the track
            // ends where the input does.
            val trimmed = shifted.filter { it.ts < targetDurUs }
            // This zero-length marker sits exactly at the input length, and writeSamples
            // recognises it as the track end.
            val withEnd = trimmed + TimedBytes(ByteArray(0), targetDurUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return outFmt to withEnd
        } finally {
            // Stop errors are swallowed so release still runs, and a stop error does not replace
            // an exception already in flight.
            try {
                codec.stop()
            } catch (_: Exception) {
            }
            codec.release()
        }
    }

    fun writeSamples(muxer: Mp4Muxer, trackId: Int, samples: List<TimedBytes>) {
        for (s in samples) {
            // 零长度且带 END_OF_STREAM 的是终止样本，单独按结束标记写入；其余样本按关键帧写
            if (s.data.isEmpty() && s.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                muxer.writeSampleData(trackId, ByteBuffer.allocate(0), BufferInfo(s.ts, 0, C.BUFFER_FLAG_END_OF_STREAM))
                continue
            }
            muxer.writeSampleData(trackId, ByteBuffer.wrap(s.data), BufferInfo(s.ts, s.data.size, C.BUFFER_FLAG_KEY_FRAME))
        }
    }

    fun encodeToFile(
        file: File,
        pcm: FloatArray,
        sampleRate: Int,
        channels: Int,
        bitrate: Int,
        notifier: ProgressNotifier?,
    ) {
        // The whole track is encoded in memory before the muxer is opened.
        val (outFmt, samples) = encodeAac(pcm, sampleRate, channels, bitrate, notifier)
        file.parentFile?.mkdirs()
        // Muxing goes to a .part file; if it throws, the exception escapes before any earlier file
        // at the target is deleted.
        val tmp = File("${file.path}.part")
        val muxer = Mp4Muxer.Builder(tmp.outputStream())
            .setLastSampleDurationBehavior(1)
            .build()
        try {
            val tid = muxer.addTrack(MediaFormatUtil.createFormatFromMediaFormat(outFmt))
            writeSamples(muxer, tid, samples)
        } finally {
            muxer.close()
        }
        // The target is cleared before renaming so that renameTo does not meet an existing file.
        file.delete()
        if (!tmp.renameTo(file)) {
            throw ExportError("ENCODE", "声音文件写不进缓存目录", null)
        }
    }
}
