// Plain stand-in for CameraX's androidx.camera.core.ImageAnalysis: the use case whose analyzer gets the bound
// camera's frames, each on the analyzer's executor.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    // The stand-in's device side: the bound camera hands a frame on.
    public void deliver(ImageProxy frame) {
        Analyzer a = analyzer;
        executor.execute(() -> a.analyze(frame));
    }

    public static final class Builder {
        /**
         * Builds with no settings, unlike CameraX, whose builder also takes options such as the
         * backpressure strategy.
         */
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
