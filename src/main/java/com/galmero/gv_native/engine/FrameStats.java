/*
 * Groups frame counters and sample lists with a shared lock object for callers to synchronize on,
 * and ranks a list of Long samples at the 95th percentile.
 */
package com.galmero.gv_native.engine;

import kotlin.collections.CollectionsKt;
import java.util.ArrayList;

public final class FrameStats {
    public final Object lock = new Object();
    public final ArrayList frameCostsNs = new ArrayList();
    public final ArrayList seekLatenciesMs = new ArrayList();
    public final ArrayList proxySeekLatenciesMs = new ArrayList();
    public final ArrayList latencies = new ArrayList();
    public final ArrayList marks = new ArrayList();
    public int frameCount;
    public int droppedCount;
    public int lastIndex;
    public long startNanos;

    public FrameStats() {
        this.lastIndex = -1;
        this.startNanos = System.nanoTime();
    }

    public static Long percentile95(ArrayList values) {
        if (values.isEmpty()) {
            return null;
        }
        // Sorts a copy and picks index floor((n-1)*0.95). With 10 samples, 9*0.95=8.55 picks index
        // 8; with 21 samples it picks the largest. Elements must be Long or the cast throws.
        return (Long) CollectionsKt.sorted(values).get((int) ((values.size() - 1) * 0.95d));
    }
}
