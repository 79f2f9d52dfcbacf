// Stand-in for media3-transformer's VideoEncoderSettings (media3-transformer is not served here): the video
// encoder settings a caller requests.
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    public static final int NO_VALUE = -1;

    public final int bitrate;
    public final float iFrameIntervalSeconds;
    public final int profile;
    public final int level;

    private VideoEncoderSettings(Builder builder) {
        bitrate = builder.bitrate;
        iFrameIntervalSeconds = builder.iFrameIntervalSeconds;
        profile = builder.profile;
        level = builder.level;
    }

    public static final class Builder {
        private int bitrate = NO_VALUE;
        private float iFrameIntervalSeconds = 1.0f;
        private int profile = NO_VALUE;
        private int level = NO_VALUE;

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setiFrameIntervalSeconds(float iFrameIntervalSeconds) {
            this.iFrameIntervalSeconds = iFrameIntervalSeconds;
            return this;
        }

        public Builder setEncodingProfileLevel(int encodingProfile, int encodingLevel) {
            profile = encodingProfile;
            level = encodingLevel;
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings(this);
        }
    }
}
