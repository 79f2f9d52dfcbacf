// Stand-in for media3-muxer's BufferInfo (media3-muxer is not served here): timing, size and flags
// (C.BUFFER_FLAG_*) of one sample given to a muxer.
package androidx.media3.muxer;

public final class BufferInfo {
    public final long presentationTimeUs;
    public final int size;
    public final int flags;

    public BufferInfo(long presentationTimeUs, int size, int flags) {
        this.presentationTimeUs = presentationTimeUs;
        this.size = size;
        this.flags = flags;
    }
}
