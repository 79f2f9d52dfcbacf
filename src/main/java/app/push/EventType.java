/*
 * Names notification events, each with one fixed numeric code.
 */
package app.push;

/** Notification events with their own perf code. */
public enum EventType {
    UploadTinyData(2001);

    public final int code;

    EventType(int code) {
        this.code = code;
    }
}
