// Stand-in for media3-transformer's Transformer (media3-transformer is not served here). It stands for the
// device's media pipeline and is kept plain: start() drives the video sequence's frames through each item's
// GlEffect programs (configure, then drawFrame at the item's frame rate) on its own thread with an EGL
// pbuffer context, asks the encoder factory for the video encoder (the requested video MIME type, at the size the
// programs give and the item's frame rate) and for the audio encoder when the composition has audio, and
// reports onCompleted (frames drawn, encoder names) or onError to the listeners on the starting looper.
// It encodes and writes no media.
package androidx.media3.transformer;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    /**
     * Only two progress states exist here; media3 also has PROGRESS_STATE_WAITING_FOR_AVAILABILITY
     * (1) and PROGRESS_STATE_UNAVAILABLE (3).
     */
    public static final int PROGRESS_STATE_AVAILABLE = 2;

    private final Context context;
    private final Codec.EncoderFactory encoderFactory;
    private final String videoMimeType;
    private final List<Listener> listeners;
    private volatile boolean cancelled;
    private volatile int progress = -1;

    private Transformer(Builder builder) {
        context = builder.context;
        encoderFactory = builder.encoderFactory;
        videoMimeType = builder.videoMimeType;
        listeners = new ArrayList<>(builder.listeners);
    }

    /**
     * There is no thread or busy check here, while media3 throws when start is called off the
     * application thread or while an export is running.
     */
    public void start(Composition composition, String path) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Handler handler = new Handler(looper);
        progress = 0;
        new Thread(() -> {
            int frames = 0;
            String audioEncoder = null;
            String videoEncoder = null;
            ExportException error = null;
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            try {
                EGL14.eglInitialize(display, new int[2], 0, new int[2], 1);
                EGLConfig[] configs = new EGLConfig[1];
                EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
                EGL14.eglMakeCurrent(display, EGL14.eglCreatePbufferSurface(display, configs[0], new int[] {EGL14.EGL_WIDTH, 16, EGL14.EGL_HEIGHT, 16, EGL14.EGL_NONE}, 0),
                        EGL14.EGL_NO_SURFACE, EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0));
                long totalUs = 0;
                for (EditedMediaItemSequence sequence : composition.sequences) {
                    if (sequence.trackTypes.contains(C.TRACK_TYPE_AUDIO) && audioEncoder == null) {
                        Codec codec = encoderFactory.createForAudioEncoding(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC)
                                .setSampleRate(44100).setChannelCount(2).build(), null);
                        audioEncoder = codec.getName();
                        codec.release();
                    }
                    if (sequence.trackTypes.contains(C.TRACK_TYPE_VIDEO)) {
                        for (EditedMediaItem item : sequence.editedMediaItems) totalUs += item.durationUs;
                    }
                }
                long doneUs = 0;
                for (EditedMediaItemSequence sequence : composition.sequences) {
                    if (!sequence.trackTypes.contains(C.TRACK_TYPE_VIDEO)) continue;
                    for (EditedMediaItem item : sequence.editedMediaItems) {
                        List<GlShaderProgram> programs = new ArrayList<>();
                        for (Effect effect : item.effects.videoEffects) {
                            if (effect instanceof GlEffect) programs.add(((GlEffect) effect).toGlShaderProgram(context, false));
                        }
                        Size size = new Size(16, 16);
                        for (GlShaderProgram program : programs) if (program instanceof BaseGlShaderProgram) size = ((BaseGlShaderProgram) program).configure(16, 16);
                        if (videoEncoder == null) {
                            Codec codec = encoderFactory.createForVideoEncoding(new Format.Builder().setSampleMimeType(videoMimeType)
                                    .setWidth(size.getWidth()).setHeight(size.getHeight()).setFrameRate(item.frameRate).build(), null);
                            videoEncoder = codec.getName();
                            codec.release();
                        }
                        long count = item.durationUs * item.frameRate / 1_000_000L;
                        for (long i = 0; i < count && !cancelled; i++) {
                            long ptsUs = i * 1_000_000L / item.frameRate;
                            for (GlShaderProgram program : programs) if (program instanceof BaseGlShaderProgram) ((BaseGlShaderProgram) program).drawFrame(0, ptsUs);
                            frames++;
                            progress = (int) ((doneUs + ptsUs) * 100 / Math.max(1, totalUs));
                        }
                        doneUs += item.durationUs;
                        for (GlShaderProgram program : programs) program.release();
                    }
                }
            } catch (ExportException e) {
                error = e;
            } catch (Exception e) {
                error = new ExportException(e.getMessage(), e, 5001);
            } finally {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglTerminate(display);
            }
            ExportResult result = new ExportResult(frames, videoEncoder, audioEncoder);
            ExportException failure = error;
            handler.post(() -> {
                if (cancelled) return;
                progress = -1;
                for (Listener listener : listeners) {
                    if (failure == null) listener.onCompleted(composition, result);
                    else listener.onError(composition, result, failure);
                }
            });
        }, "transformer-stand-in").start();
    }

    public int getProgress(ProgressHolder holder) {
        if (progress < 0) return PROGRESS_STATE_NOT_STARTED;
        holder.progress = progress;
        return PROGRESS_STATE_AVAILABLE;
    }

    /**
     * The flag is never cleared by start, so after cancel this instance reports to no listener
     * again, while media3's Transformer can start a new export after cancel.
     */
    public void cancel() {
        cancelled = true;
        progress = -1;
    }

    /**
     * Both methods must be implemented here, while in media3 they are default methods that do
     * nothing.
     */
    public interface Listener {
        void onCompleted(Composition composition, ExportResult exportResult);

        void onError(Composition composition, ExportResult exportResult, ExportException exportException);
    }

    public static final class Builder {
        private final Context context;
        /**
         * There is no default here, so without setEncoderFactory the first encoder request throws
         * and the export ends with 5001. media3 defaults to a DefaultEncoderFactory.
         */
        private Codec.EncoderFactory encoderFactory;
        private String videoMimeType = MimeTypes.VIDEO_H264;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setEncoderFactory(Codec.EncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        public Builder setVideoMimeType(String videoMimeType) {
            this.videoMimeType = videoMimeType;
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(this);
        }
    }
}
