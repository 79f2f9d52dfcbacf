// Stand-in for media3-transformer's DefaultEncoderFactory (media3-transformer is not served here): creates
// the platform MediaCodec encoders.
package androidx.media3.transformer;

import android.media.metrics.LogSessionId;
import androidx.media3.common.Format;

public final class DefaultEncoderFactory implements Codec.EncoderFactory {
    private DefaultEncoderFactory() {
    }

    @Override
    public Codec createForAudioEncoding(Format format, LogSessionId logSessionId) throws ExportException {
        throw new UnsupportedOperationException("not yet: encoder");
    }
}
