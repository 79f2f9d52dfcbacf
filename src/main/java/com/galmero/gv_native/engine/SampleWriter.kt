/*
 * Registers tracks with an Mp4Muxer and writes encoded video samples to it, acting as a callback.
 * A call with a format adds the video track, then the audio track if one is held. Later calls with
 * a buffer write samples under the stored video index, so the format call must come first.
 */
package com.galmero.gv_native.engine

import android.media.MediaCodec
import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are shared with whoever built this writer, so the track indices and the last
 * timestamp set here can be read through those same holders.
 */
class SampleWriter(
    private val videoTrackIndex: Ref.IntRef,
    private val muxer: Mp4Muxer,
    private val audioFormatHolder: Ref.ObjectRef<Pair<MediaFormat, List<TimedBytes>>?>,
    private val lastTimestamp: Ref.LongRef,
    private val audioTrackIndex: Ref.IntRef
) : Function3<MediaFormat?, ByteBuffer?, MediaCodec.BufferInfo, Unit> {
    override fun invoke(format: MediaFormat?, buf: ByteBuffer?, info: MediaCodec.BufferInfo) {
        if (format != null) {
            // Adds the video track before any audio track. This must happen before samples are
            // written.
            videoTrackIndex.element = muxer.addTrack(MediaFormatUtil.createFormatFromMediaFormat(format))
            // The audio track is added only if its format is already held when the video format
            // arrives. A format set later is never added here.
            audioFormatHolder.element?.let { audioInfo ->
                audioTrackIndex.element = muxer.addTrack(MediaFormatUtil.createFormatFromMediaFormat(audioInfo.first))
            }
        } else if (buf != null) {
            // A call with neither format nor buffer does nothing. MediaCodec's key-frame bit
            // becomes Media3's key-frame flag, and any other flags become 0.
            muxer.writeSampleData(videoTrackIndex.element, buf,
                BufferInfo(info.presentationTimeUs, info.size, if (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) C.BUFFER_FLAG_KEY_FRAME else 0))
            // Keeps the largest presentation time seen, even if samples arrive out of order.
            lastTimestamp.element = maxOf(lastTimestamp.element, info.presentationTimeUs)
        }
    }
}
