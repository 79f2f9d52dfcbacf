package app.push.work;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;

/**
 * Groups the executor, scheduler, store and queue passed to push work; each field is set once
 * here.
 */
public final class PushDependencies {
    public final Executor executor;
    public final WorkScheduler scheduler;
    public final EventStore store;
    public final SynchronizationGuard queue;

    public PushDependencies(
            Executor executor,
            WorkScheduler scheduler,
            EventStore store,
            SynchronizationGuard queue) {
        this.executor = executor;
        this.scheduler = scheduler;
        this.store = store;
        this.queue = queue;
    }
}
