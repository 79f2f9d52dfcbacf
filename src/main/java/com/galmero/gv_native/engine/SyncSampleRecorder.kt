/*
 * Receives encoder output as a callback and writes it into an Mp4Muxer. A call with a format
 * registers the video track, and also the audio track if an audio format is already held. That
 * call must come before any buffer call, because buffers are written to the stored video track
 * index. Each buffer is written as one video sample and logged into two parallel lists.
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

class SyncSampleRecorder(
    private val videoTrackIndex: Ref.IntRef,
    private val muxer: Mp4Muxer,
    private val audioFormatHolder: Ref.ObjectRef<Pair<MediaFormat, List<TimedBytes>>?>,
    private val sampleTimesUs: ArrayList<Long>,
    private val keyFrameFlags: ArrayList<Boolean>,
    private val audioTrackIndex: Ref.IntRef
) : Function3<MediaFormat?, ByteBuffer?, MediaCodec.BufferInfo, Unit> {
    override fun invoke(format: MediaFormat?, buf: ByteBuffer?, info: MediaCodec.BufferInfo) {
        if (format != null) {
            videoTrackIndex.element = muxer.addTrack(MediaFormatUtil.createFormatFromMediaFormat(format))
            audioFormatHolder.element?.let { audioInfo ->
                audioTrackIndex.element = muxer.addTrack(MediaFormatUtil.createFormatFromMediaFormat(audioInfo.first))
            }
        } else if (buf != null) {
            // MediaCodec's key-frame bit is translated to Media3's key-frame flag, and to 0
            // otherwise.
            muxer.writeSampleData(videoTrackIndex.element, buf,
                BufferInfo(info.presentationTimeUs, info.size, if (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) C.BUFFER_FLAG_KEY_FRAME else 0))
            // Both lists grow by one per written sample, so index i in each refers to the same
            // sample.
            sampleTimesUs.add(info.presentationTimeUs)
            keyFrameFlags.add(info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
        }
    }
}
