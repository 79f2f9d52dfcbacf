package app.export3;

import java.util.ArrayList;

/**
 * The flags are volatile so other threads see state changes without locking. The chunks list is
 * not synchronized.
 */
public final class ExportTask {
    public final String type;
    public final long totalBytes;
    public final ArrayList chunks;
    public volatile int bytesSent;
    public volatile boolean done;
    public volatile boolean cancelled;
    public volatile boolean failed;

    public ExportTask(String fileName, String type, int bytesSent, long totalBytes) {
        this.type = type;
        this.bytesSent = bytesSent;
        this.totalBytes = totalBytes;
        this.chunks = new ArrayList();
    }
}
