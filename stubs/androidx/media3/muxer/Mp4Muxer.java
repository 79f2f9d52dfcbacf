// Stand-in for media3-muxer's Mp4Muxer (media3-muxer is not served here): writes tracks and metadata into an
// MP4 file. Track ids are the ints addTrack returns. The writing is not written yet.
package androidx.media3.muxer;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public final class Mp4Muxer {
    private final FileOutputStream outputStream;
    private final int lastSampleDurationBehavior;

    private Mp4Muxer(FileOutputStream outputStream, int lastSampleDurationBehavior) {
        this.outputStream = outputStream;
        this.lastSampleDurationBehavior = lastSampleDurationBehavior;
    }

    public void addMetadataEntry(Metadata.Entry metadataEntry) {
        throw new UnsupportedOperationException("not yet: muxer");
    }

    public int addTrack(Format format) {
        throw new UnsupportedOperationException("not yet: muxer");
    }

    public void writeSampleData(int trackId, ByteBuffer byteBuffer, BufferInfo bufferInfo) {
        throw new UnsupportedOperationException("not yet: muxer");
    }

    public void close() {
        throw new UnsupportedOperationException("not yet: muxer");
    }

    public static final class Builder {
        private final FileOutputStream outputStream;
        // Kept as given; what each value means is for the muxer job to settle.
        private int lastSampleDurationBehavior;

        public Builder(FileOutputStream outputStream) {
            this.outputStream = outputStream;
        }

        public Builder setLastSampleDurationBehavior(int lastSampleDurationBehavior) {
            this.lastSampleDurationBehavior = lastSampleDurationBehavior;
            return this;
        }

        public Mp4Muxer build() {
            return new Mp4Muxer(outputStream, lastSampleDurationBehavior);
        }
    }
}
