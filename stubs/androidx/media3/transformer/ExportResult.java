// Stand-in for media3-transformer's ExportResult (media3-transformer is not served here): what an export
// reports when it ends.
package androidx.media3.transformer;

public final class ExportResult {
    public final int videoFrameCount;
    public final String videoEncoderName;
    public final String audioEncoderName;

    /**
     * This constructor is public here, while media3's ExportResult is built by its own builder.
     */
    public ExportResult(int videoFrameCount, String videoEncoderName, String audioEncoderName) {
        this.videoFrameCount = videoFrameCount;
        this.videoEncoderName = videoEncoderName;
        this.audioEncoderName = audioEncoderName;
    }
}
