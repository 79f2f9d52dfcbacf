// Stand-in for media3-transformer's Transformer (media3-transformer is not served here): runs an export of a
// Composition. Only cancel() and the Listener are called by the project so far.
package androidx.media3.transformer;

public final class Transformer {
    private Transformer() {
    }

    public void cancel() {
        throw new UnsupportedOperationException("not yet: export");
    }

    public interface Listener {
        void onCompleted(Composition composition, ExportResult exportResult);

        void onError(Composition composition, ExportResult exportResult, ExportException exportException);
    }
}
