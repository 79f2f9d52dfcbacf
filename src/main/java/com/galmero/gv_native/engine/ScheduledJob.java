package com.galmero.gv_native.engine;

import java.util.ArrayList;

/**
 * The flags are volatile so other threads see state changes without locking. The chunks list is
 * not synchronized.
 */
public final class ScheduledJob {
    public final String name;
    public final long startedAt;
    public final ArrayList chunks;
    public volatile int progress;
    public volatile boolean finished;
    public volatile boolean active;
    public volatile boolean cancelled;
    public volatile boolean failed;

    public ScheduledJob(String fileName, String name, int progress, long startedAt) {
        this.name = name;
        this.progress = progress;
        this.startedAt = startedAt;
        this.chunks = new ArrayList();
    }
}
