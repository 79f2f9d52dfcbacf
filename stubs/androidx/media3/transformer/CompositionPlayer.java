// Stand-in for media3-transformer's CompositionPlayer (media3-transformer is not served here): plays a
// Composition onto a Surface. The real class is a SimpleBasePlayer; this one has only the members the
// project calls, and its playback is not written yet.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Looper;
import android.view.Surface;
import androidx.media3.common.Player;
import androidx.media3.common.util.Size;
import java.util.ArrayList;
import java.util.List;

public final class CompositionPlayer {
    private final Context context;
    private final Looper looper;
    private final boolean replayableCacheEnabled;
    private final List<Player.Listener> listeners = new ArrayList<>();

    private CompositionPlayer(Builder builder) {
        this.context = builder.context;
        this.looper = builder.looper;
        this.replayableCacheEnabled = builder.replayableCacheEnabled;
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setVideoSurface(Surface videoSurface, Size videoOutputSize) {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public void setComposition(Composition composition, long startPositionMs) {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public void prepare() {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public boolean getPlayWhenReady() {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public void play() {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public void pause() {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public boolean isPlaying() {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public int getPlaybackState() {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public long getCurrentPosition() {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public void seekTo(long positionMs) {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public float getVolume() {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public void setVolume(float volume) {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public void setScrubbingModeEnabled(boolean scrubbingModeEnabled) {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public void experimentalRedrawLastFrame() {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public void release() {
        throw new UnsupportedOperationException("not yet: preview player");
    }

    public static final class Builder {
        private final Context context;
        private Looper looper;
        private boolean replayableCacheEnabled;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public Builder experimentalSetEnableReplayableCache(boolean enableReplayableCache) {
            this.replayableCacheEnabled = enableReplayableCache;
            return this;
        }

        public CompositionPlayer build() {
            return new CompositionPlayer(this);
        }
    }
}
