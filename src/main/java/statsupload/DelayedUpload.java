/*
 * Schedulable step that moves one kind of queued statistics to its spool file.
 */
package statsupload;

import stats.StatManager;

/** Flushes the queued events (kind 0, job "100888") or perf records (kind 1, job "100889") on the manager's thread. */
public final class DelayedUpload implements Runnable {
    public final StatManager manager;
    public final int kind;

    public DelayedUpload(StatManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    public String jobId() {
        return kind == 0 ? "100888" : "100889";
    }

    @Override
    public void run() {
        // The flush runs on the manager's single thread, not the caller's, so it is ordered with
        // other work there; any kind but 0 flushes perf.
        manager.executor.execute(kind == 0 ? manager::flushEvents : manager::flushPerf);
    }
}
