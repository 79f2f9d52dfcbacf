// Stand-in for Flutter's TextureRegistry: each SurfaceProducer is a Surface on a SurfaceTexture that nothing
// composites (there is no Flutter renderer here).
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public final class TextureRegistry {
    private long nextId;

    public SurfaceProducer createSurfaceProducer() {
        return new SurfaceProducer(nextId++);
    }

    public static final class SurfaceProducer {
        private final long id;
        private final SurfaceTexture texture = new SurfaceTexture(false);
        private final Surface surface = new Surface(texture);
        private Callback callback;

        SurfaceProducer(long id) {
            this.id = id;
        }

        public long id() {
            return id;
        }

        /**
         * Nothing here ever calls onSurfaceAvailable, whereas Flutter calls it when it recreates
         * the surface.
         */
        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public void setSize(int width, int height) {
            texture.setDefaultBufferSize(width, height);
        }

        public Surface getSurface() {
            return surface;
        }

        public void release() {
            if (callback != null) callback.onSurfaceCleanup();
            surface.release();
            texture.release();
        }

        public interface Callback {
            void onSurfaceAvailable();

            void onSurfaceCleanup();
        }
    }
}
