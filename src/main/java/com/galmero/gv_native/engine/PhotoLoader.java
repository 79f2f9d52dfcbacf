/*
 * Schedules background decoding of photo segments from an EditPlan on a two-thread pool that every
 * loader shares. requestPhoto checks and records the index in pending under lock, then hands a
 * PhotoDecodeTask to the executor. No new request is accepted once cached plus pending entries
 * reach three, or after released is set.
 */
package com.galmero.gv_native.engine;

import app.widget.NamedThreadFactory;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PhotoLoader {
    public final EditPlan plan;
    public final Object lock = new Object();
    public final LinkedHashMap cache = new LinkedHashMap();
    public final HashSet pending = new HashSet();
    private final int KEEP_WINDOW = 3;
    /**
     * Volatile, so a write from another thread is seen here without taking lock.
     */
    public volatile boolean released;
    /**
     * Static, so every PhotoLoader competes for the same two threads.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(2, new NamedThreadFactory(6));

    public PhotoLoader(EditPlan plan) {
        this.plan = plan;
    }

    public final void requestPhoto(int idx) {
        // Negative or out-of-range indices, a released loader and non-photo segments are all
        // ignored without error.
        if (idx >= 0) {
            if (idx < this.plan.segments.size() && !this.released) {
                GvSegmentSpec segment = (GvSegmentSpec) this.plan.segments.get(idx);
                if (segment.kind.equals("photo")) {
                    synchronized (this.lock) {
                        // Checking both collections under one lock keeps racing requests from
                        // queuing the same index twice.
                        if (!this.cache.containsKey(idx) && !this.pending.contains(idx)) {
                            int count = this.cache.size() + this.pending.size();
                            // at most KEEP_WINDOW photos cached or loading at once
                            if (count >= KEEP_WINDOW) {
                                return;
                            }
                            this.pending.add(idx);
                        } else {
                            return;
                        }
                    }
                    // Submitted outside the synchronized block, so queuing never holds lock.
                    // Because the index is already in pending, a repeat request in the meantime
                    // returns early.
                    executor.execute(new PhotoDecodeTask(this, segment, idx));
                }
            }
        }
    }
}
