package app.push.work;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;

/**
 * Groups the executor, scheduler, store and guard passed to push work; each field is set once
 * here.
 */
public final class PushDependencies {
    public final Executor executor;
    public final WorkScheduler scheduler;
    public final EventStore store;
    public final SynchronizationGuard guard;

    public PushDependencies(
            Executor executor,
            WorkScheduler scheduler,
            EventStore store,
            SynchronizationGuard guard) {
        this.executor = executor;
        this.scheduler = scheduler;
        this.store = store;
        this.guard = guard;
    }
}
