// Stand-in for media3-muxer's Mp4Muxer (media3-muxer is not served here): hands the tracks and samples on
// to the platform's android.media.MediaMuxer. Track ids are the ints addTrack returns. The platform muxer
// takes the orientation and location entries; other metadata entries it cannot write are logged and
// skipped. The last sample's duration is the platform muxer's choice, whatever behaviour is set.
package androidx.media3.muxer;

import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.MediaFormatUtil;
import androidx.media3.container.Mp4LocationData;
import androidx.media3.container.Mp4OrientationData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class Mp4Muxer {
    private final FileOutputStream outputStream;
    private final MediaMuxer muxer;
    private boolean started;

    private Mp4Muxer(FileOutputStream outputStream) {
        this.outputStream = outputStream;
        try {
            this.muxer = new MediaMuxer(outputStream.getFD(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new IllegalStateException("muxer output", e);
        }
    }

    public void addMetadataEntry(Metadata.Entry metadataEntry) {
        if (metadataEntry instanceof Mp4OrientationData) {
            muxer.setOrientationHint(((Mp4OrientationData) metadataEntry).orientation);
        } else if (metadataEntry instanceof Mp4LocationData) {
            Mp4LocationData location = (Mp4LocationData) metadataEntry;
            muxer.setLocation(location.latitude, location.longitude);
        } else {
            Log.w("Mp4Muxer", "metadata entry not written: " + metadataEntry);
        }
    }

    public int addTrack(Format format) {
        return muxer.addTrack(MediaFormatUtil.createMediaFormatFromFormat(format));
    }

    /** The first sample starts the muxer, so every track must be added before it. An empty end-of-stream sample is not written. */
    public void writeSampleData(int trackId, ByteBuffer byteBuffer, BufferInfo bufferInfo) {
        if (bufferInfo.size == 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            return;
        }
        if (!started) {
            muxer.start();
            started = true;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(byteBuffer.position(), bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        muxer.writeSampleData(trackId, byteBuffer, info);
    }

    public void close() {
        try {
            if (started) {
                muxer.stop();
            }
            muxer.release();
        } finally {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static final class Builder {
        private final FileOutputStream outputStream;

        public Builder(FileOutputStream outputStream) {
            this.outputStream = outputStream;
        }

        public Builder setLastSampleDurationBehavior(int lastSampleDurationBehavior) {
            return this;
        }

        public Mp4Muxer build() {
            return new Mp4Muxer(outputStream);
        }
    }
}
