// Stand-in for media3-transformer's ExportException (media3-transformer is not served here): an export
// failure with its media3 error code (2000s IO, 3000s decoding, 4000s encoding, 5000s video frame
// processing, 6000s audio processing, 7000s muxing).
package androidx.media3.transformer;

public final class ExportException extends Exception {
    public final int errorCode;

    /**
     * This constructor is public here, while media3 creates ExportException only through its
     * static factory methods.
     */
    public ExportException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
