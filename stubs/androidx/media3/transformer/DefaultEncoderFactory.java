// Stand-in for media3-transformer's DefaultEncoderFactory (media3-transformer is not served here): creates
// and configures the platform MediaCodec encoder for a format; ENCODER_INIT_FAILED (4001) when there is none.
package androidx.media3.transformer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.metrics.LogSessionId;

import androidx.media3.common.Format;
import androidx.media3.common.util.MediaFormatUtil;

public final class DefaultEncoderFactory implements Codec.EncoderFactory {
    private DefaultEncoderFactory() {
    }

    @Override
    public Codec createForAudioEncoding(Format format, LogSessionId logSessionId) throws ExportException {
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(format.sampleMimeType, format.sampleRate, format.channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.bitrate > 0 ? format.bitrate : 192000);
        String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(mediaFormat);
        try {
            if (name == null) throw new IllegalStateException("no encoder for " + format.sampleMimeType);
            MediaCodec codec = MediaCodec.createByCodecName(name);
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return new Codec() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public Format getOutputFormat() {
                    return MediaFormatUtil.createFormatFromMediaFormat(codec.getOutputFormat());
                }

                @Override
                public void release() {
                    codec.release();
                }
            };
        } catch (Exception e) {
            throw new ExportException("audio encoder: " + e.getMessage(), e, 4001);
        }
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory();
        }
    }
}
