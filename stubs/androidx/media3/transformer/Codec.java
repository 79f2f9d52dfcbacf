// Stand-in for media3-transformer's Codec (media3-transformer is not served here): an encoder or decoder the
// export pipeline drives, and the factory that creates encoders.
package androidx.media3.transformer;

import android.media.metrics.LogSessionId;
import androidx.media3.common.Format;

public interface Codec {
    String getName();

    Format getOutputFormat() throws ExportException;

    void release();

    interface EncoderFactory {
        Codec createForAudioEncoding(Format format, LogSessionId logSessionId) throws ExportException;

        Codec createForVideoEncoding(Format format, LogSessionId logSessionId) throws ExportException;
    }
}
