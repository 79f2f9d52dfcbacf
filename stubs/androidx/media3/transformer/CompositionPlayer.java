// Stand-in for media3-transformer's CompositionPlayer (media3-transformer is not served here). It stands for
// the device's media pipeline and is kept plain: on its own GL thread (EGL window surface on the video
// Surface) it drives the video sequence's item through its GlEffect programs at the item's frame rate while
// playing, draws the frame at the position on prepare, seek and redraw, plays the audio sequence's file with
// MediaPlayer, and reports state, playing and errors to its Player.Listeners on the builder's looper. The
// real class is a SimpleBasePlayer; this one has only the members the project calls.
package androidx.media3.transformer;

import android.content.Context;
import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

import java.util.ArrayList;
import java.util.List;

public final class CompositionPlayer {
    private final Context context;
    private final Handler main;
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final HandlerThread glThread = new HandlerThread("gv-preview-gl");
    private final Handler gl;
    private final Runnable tick = this::tick;
    // The position is read when the draw runs, so a seek made while another frame draws still gets its frame.
    private final Runnable drawLatest = () -> draw(positionUs());

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLConfig config;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface window = EGL14.EGL_NO_SURFACE;
    private Surface surface;
    private Size outputSize;
    private final List<BaseGlShaderProgram> programs = new ArrayList<>();
    private EditedMediaItem video;
    private MediaPlayer audio;

    private volatile int state = Player.STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile boolean playing;
    private volatile long anchorUs;
    private volatile long anchorNanos;
    private float volume = 1f;
    private boolean scrubbing;

    private CompositionPlayer(Builder builder) {
        context = builder.context;
        main = new Handler(builder.looper != null ? builder.looper : Looper.getMainLooper());
        glThread.start();
        gl = new Handler(glThread.getLooper());
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setVideoSurface(Surface videoSurface, Size videoOutputSize) {
        outputSize = videoOutputSize;
        if (videoSurface == surface) return;
        surface = videoSurface;
        gl.post(this::attachWindow);
    }

    public void setComposition(Composition composition, long startPositionMs) {
        stopPlaying();
        state = Player.STATE_IDLE;
        anchorUs = startPositionMs * 1000;
        video = null;
        String audioPath = null;
        for (EditedMediaItemSequence sequence : composition.sequences) {
            if (sequence.editedMediaItems.isEmpty()) continue;
            // Only each sequence's first item is used, whereas media3 plays a sequence's items one
            // after another.
            EditedMediaItem item = sequence.editedMediaItems.get(0);
            if (sequence.trackTypes.contains(C.TRACK_TYPE_VIDEO)) video = item;
            else if (sequence.trackTypes.contains(C.TRACK_TYPE_AUDIO) && item.mediaItem.localConfiguration != null) {
                audioPath = item.mediaItem.localConfiguration.uri.getPath();
            }
        }
        releaseAudio();
        if (audioPath != null) {
            try {
                audio = new MediaPlayer();
                audio.setDataSource(audioPath);
                audio.prepare();
                audio.setVolume(volume, volume);
            } catch (Exception e) {
                releaseAudio();
            }
        }
        EditedMediaItem item = video;
        gl.post(() -> {
            releasePrograms();
            if (item == null) return;
            for (Effect effect : item.effects.videoEffects) {
                try {
                    // Effects that are not GlEffects, and programs that are not
                    // BaseGlShaderPrograms, are dropped without error. useHdr is always false.
                    // media3 runs every GlEffect's program in the chain.
                    GlShaderProgram program = effect instanceof GlEffect ? ((GlEffect) effect).toGlShaderProgram(context, false) : null;
                    if (program instanceof BaseGlShaderProgram) programs.add((BaseGlShaderProgram) program);
                } catch (Exception e) {
                    main.post(() -> fail(e));
                }
            }
        });
    }

    public void prepare() {
        state = Player.STATE_BUFFERING;
        long startUs = anchorUs;
        gl.post(() -> {
            for (BaseGlShaderProgram program : programs) {
                try {
                    // Every program is configured for a 16 by 16 input, not the video's own frame
                    // size as media3 passes. Any size a program derives from its input comes from
                    // this fixed value.
                    program.configure(16, 16);
                } catch (Exception e) {
                    main.post(() -> fail(e));
                    return;
                }
            }
            draw(startUs);
            main.post(() -> {
                if (state != Player.STATE_BUFFERING) return;
                setState(Player.STATE_READY);
                updatePlaying();
            });
        });
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        updatePlaying();
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getCurrentPosition() {
        return positionUs() / 1000;
    }

    public void seekTo(long positionMs) {
        anchorUs = Math.max(0, Math.min(positionMs * 1000, durationUs()));
        anchorNanos = System.nanoTime();
        if (state == Player.STATE_ENDED) setState(Player.STATE_READY);
        if (audio != null && !scrubbing) audio.seekTo((int) positionMs);
        gl.removeCallbacks(drawLatest);
        gl.post(drawLatest);
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (audio != null) audio.setVolume(volume, volume);
    }

    public void setScrubbingModeEnabled(boolean scrubbingModeEnabled) {
        scrubbing = scrubbingModeEnabled;
    }

    public void experimentalRedrawLastFrame() {
        if (state == Player.STATE_IDLE) return;
        gl.removeCallbacks(drawLatest);
        gl.post(drawLatest);
    }

    public void release() {
        stopPlaying();
        listeners.clear();
        releaseAudio();
        gl.post(() -> {
            releasePrograms();
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (window != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, window);
                EGL14.eglDestroyContext(display, eglContext);
            }
        });
        glThread.quitSafely();
        try {
            glThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private long durationUs() {
        return video != null ? video.durationUs : 0;
    }

    private long positionUs() {
        if (!playing) return anchorUs;
        return Math.min(durationUs(), anchorUs + (System.nanoTime() - anchorNanos) / 1000);
    }

    private void setState(int newState) {
        state = newState;
        for (Player.Listener listener : new ArrayList<>(listeners)) listener.onPlaybackStateChanged(newState);
    }

    private void updatePlaying() {
        boolean now = playWhenReady && state == Player.STATE_READY;
        if (now == playing) return;
        anchorUs = positionUs();
        anchorNanos = System.nanoTime();
        playing = now;
        if (audio != null) {
            if (now) audio.start();
            else audio.pause();
        }
        if (now) gl.post(tick);
        for (Player.Listener listener : new ArrayList<>(listeners)) listener.onIsPlayingChanged(now);
    }

    private void stopPlaying() {
        gl.removeCallbacks(tick);
        if (playing) {
            anchorUs = positionUs();
            playing = false;
            if (audio != null) audio.pause();
            for (Player.Listener listener : new ArrayList<>(listeners)) listener.onIsPlayingChanged(false);
        }
    }

    private void fail(Exception e) {
        stopPlaying();
        state = Player.STATE_IDLE;
        PlaybackException error = new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED);
        for (Player.Listener listener : new ArrayList<>(listeners)) listener.onPlayerError(error);
    }

    /** On the GL thread: the frame at the position, then the next tick one frame later; at the end, ENDED. */
    private void tick() {
        if (!playing) return;
        long us = positionUs();
        draw(us);
        if (us >= durationUs()) {
            main.post(() -> {
                if (!playing) return;
                anchorUs = durationUs();
                playing = false;
                if (audio != null) audio.pause();
                for (Player.Listener listener : new ArrayList<>(listeners)) listener.onIsPlayingChanged(false);
                setState(Player.STATE_ENDED);
            });
            return;
        }
        gl.postDelayed(tick, 1000L / Math.max(1, video.frameRate));
    }

    private void attachWindow() {
        if (display == EGL14.EGL_NO_DISPLAY) {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            EGL14.eglInitialize(display, new int[2], 0, new int[2], 1);
            EGLConfig[] configs = new EGLConfig[1];
            EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
            config = configs[0];
            eglContext = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        }
        if (window != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, window);
        window = surface == null ? EGL14.EGL_NO_SURFACE : EGL14.eglCreateWindowSurface(display, config, surface, new int[] {EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, window, window, eglContext);
    }

    /** On the GL thread: the effects draw the frame that starts at or before [us] into the window. */
    private void draw(long us) {
        if (video == null || window == EGL14.EGL_NO_SURFACE) return;
        long frameUs = us * video.frameRate / 1_000_000L * 1_000_000L / Math.max(1, video.frameRate);
        try {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (outputSize != null) GLES20.glViewport(0, 0, outputSize.getWidth(), outputSize.getHeight());
            // Texture 0 is passed as the input, so no decoded video frame reaches the programs. In
            // media3 each program gets the texture the stage before it produced.
            for (BaseGlShaderProgram program : programs) program.drawFrame(0, frameUs);
            EGLExt.eglPresentationTimeANDROID(display, window, frameUs * 1000);
            EGL14.eglSwapBuffers(display, window);
        } catch (Exception e) {
            main.post(() -> fail(e));
        }
    }

    private void releasePrograms() {
        for (BaseGlShaderProgram program : programs) {
            try {
                program.release();
            } catch (Exception ignored) {
            }
        }
        programs.clear();
    }

    private void releaseAudio() {
        if (audio != null) audio.release();
        audio = null;
    }

    public static final class Builder {
        private final Context context;
        private Looper looper;
        private boolean replayableCacheEnabled;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public Builder experimentalSetEnableReplayableCache(boolean enableReplayableCache) {
            // Stored but never read; redraws here always run the effects again, whatever this is
            // set to.
            this.replayableCacheEnabled = enableReplayableCache;
            return this;
        }

        public CompositionPlayer build() {
            return new CompositionPlayer(this);
        }
    }
}
