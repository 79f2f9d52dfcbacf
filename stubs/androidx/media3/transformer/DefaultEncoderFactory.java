// Stand-in for media3-transformer's DefaultEncoderFactory (media3-transformer is not served here): creates
// and configures the platform MediaCodec encoder for a format; ENCODER_INIT_FAILED (4001) when there is none.
// The video encoder's format carries the requested VideoEncoderSettings (bitrate, I-frame interval, profile and
// level).
package androidx.media3.transformer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.metrics.LogSessionId;

import androidx.media3.common.Format;
import androidx.media3.common.util.MediaFormatUtil;

/**
 * Each encoder is configured with the requested format or creation fails at once with 4001. No
 * other format is tried, unlike media3's DefaultEncoderFactory, which by default falls back to a
 * format the device can encode.
 */
public final class DefaultEncoderFactory implements Codec.EncoderFactory {
    // The format the platform video encoder was last configured with: where a test looks at the device.
    public static volatile MediaFormat lastVideoFormat;

    private final VideoEncoderSettings videoSettings;

    private DefaultEncoderFactory(VideoEncoderSettings videoSettings) {
        this.videoSettings = videoSettings;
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
            return wrap(name, codec);
        } catch (Exception e) {
            throw new ExportException("audio encoder: " + e.getMessage(), e, 4001);
        }
    }

    @Override
    public Codec createForVideoEncoding(Format format, LogSessionId logSessionId) throws ExportException {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(format.sampleMimeType, format.width, format.height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, format.frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoSettings.bitrate != VideoEncoderSettings.NO_VALUE
                ? videoSettings.bitrate : (int) (format.width * format.height * format.frameRate * 0.1f));
        mediaFormat.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, videoSettings.iFrameIntervalSeconds);
        if (videoSettings.profile != VideoEncoderSettings.NO_VALUE && videoSettings.level != VideoEncoderSettings.NO_VALUE) {
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, videoSettings.profile);
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, videoSettings.level);
        }
        try {
            MediaCodec codec = MediaCodec.createEncoderByType(format.sampleMimeType);
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            lastVideoFormat = mediaFormat;
            return wrap(codec.getName(), codec);
        } catch (Exception e) {
            throw new ExportException("video encoder: " + e.getMessage(), e, 4001);
        }
    }

    private static Codec wrap(String name, MediaCodec codec) {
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
    }

    public static final class Builder {
        private VideoEncoderSettings videoSettings = new VideoEncoderSettings.Builder().build();

        /**
         * The context is not kept here, while media3's builder keeps it.
         */
        public Builder(Context context) {
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            videoSettings = settings;
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory(videoSettings);
        }
    }
}
