package com.galmero.gv_native.engine;

import java.util.ArrayList;

/**
 * The flags are volatile so other threads see state changes without locking. The handlers list is
 * not synchronized.
 */
public final class ScheduledJob {
    public final String outputPath;
    public final long submitOrder;
    public final ArrayList handlers;
    public volatile int priority;
    public volatile boolean finished;
    public volatile boolean active;
    public volatile boolean cancelled;
    public volatile boolean failed;

    public ScheduledJob(String id, String outputPath, int priority, long submitOrder) {
        this.outputPath = outputPath;
        this.priority = priority;
        this.submitOrder = submitOrder;
        this.handlers = new ArrayList();
    }
}
