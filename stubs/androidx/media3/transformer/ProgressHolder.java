// Stand-in for media3-transformer's ProgressHolder (media3-transformer is not served here): the percent that
// Transformer.getProgress fills in.
package androidx.media3.transformer;

public final class ProgressHolder {
    public int progress;
}
