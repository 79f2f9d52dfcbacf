// Stand-in for media3-transformer's EditedMediaItem (media3-transformer is not served here): a MediaItem with
// its duration, frame rate and effects.
package androidx.media3.transformer;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import java.util.Collections;

public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final long durationUs;
    public final int frameRate;
    public final Effects effects;

    private EditedMediaItem(MediaItem mediaItem, long durationUs, int frameRate, Effects effects) {
        this.mediaItem = mediaItem;
        this.durationUs = durationUs;
        this.frameRate = frameRate;
        this.effects = effects;
    }

    public static final class Builder {
        private final MediaItem mediaItem;
        private long durationUs = C.TIME_UNSET;
        private int frameRate = C.RATE_UNSET_INT;
        private Effects effects = new Effects(Collections.emptyList(), Collections.emptyList());

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        /**
         * Any value is accepted here, while media3's builder rejects a duration that is not
         * positive.
         */
        public Builder setDurationUs(long durationUs) {
            this.durationUs = durationUs;
            return this;
        }

        /**
         * Any value is accepted here, while media3's builder rejects a frame rate that is not
         * positive.
         */
        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(mediaItem, durationUs, frameRate, effects);
        }
    }
}
