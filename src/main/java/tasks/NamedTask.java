/*
 * Wraps a task so that any failure is logged with the task's name instead of escaping.
 */
package tasks;

import java.util.concurrent.Executor;

import logging.Logger;

/** Runs a task; a failure is logged under the task's name. */
public final class NamedTask implements Runnable {
    public final Executor executor;
    public final String name;
    public final Runnable task;

    public NamedTask(Executor executor, String name, Runnable task) {
        this.executor = executor;
        this.name = name;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.error("task " + name + " failed", t);
        }
    }
}
