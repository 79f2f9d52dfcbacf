package app.push.work;

import scheduling.Scheduler;
import queue.Queue;

import java.util.concurrent.Executor;

/**
 * Groups the executor, scheduler, store and queue passed to push work; each field is set once
 * here.
 */
public final class PushDependencies {
    public final Executor executor;
    public final Scheduler scheduler;
    public final UmengAppInitializer store;
    public final Queue queue;

    public PushDependencies(
            Executor executor,
            Scheduler scheduler,
            UmengAppInitializer store,
            Queue queue) {
        this.executor = executor;
        this.scheduler = scheduler;
        this.store = store;
        this.queue = queue;
    }
}
