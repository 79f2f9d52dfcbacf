/*
 * Ends a scheduled job in one place. The action's value, or any Throwable from waiting or running,
 * is captured, and scheduler state changes under TaskScheduler.lock. The handlers run after the
 * lock is released, each receiving both value and error.
 */
package com.galmero.gv_native

import com.galmero.gv_native.engine.ScheduledJob
import com.galmero.gv_native.engine.ProgressNotifier
import com.galmero.gv_native.engine.TaskScheduler
import kotlin.jvm.internal.Ref

/**
 * The job runner of JobPlugin.submitJob, on the job's own thread: waits for a slot, runs [action],
 * marks the task finished or failed, takes it off the scheduler and answers every handler that
 * joined it (JobResultHandler) with the result or the error.
 */
class JobRunner(
    private val taskRef: Ref.ObjectRef<ScheduledJob>,
    private val action: (ProgressNotifier) -> Any?,
    private val notifier: ProgressNotifier,
    private val id: String,
) : Runnable {
    override fun run() {
        val task = taskRef.element
        var value: Any? = null
        var error: Throwable? = null
        try {
            // The wait is inside the try, so a failure while waiting marks the task failed just
            // like an action error.
            TaskScheduler.awaitSlot(task)
            value = action(notifier)
        } catch (t: Throwable) {
            error = t
        }
        val handlers: List<Any?>
        synchronized(TaskScheduler.lock) {
            if (error == null) task.finished = true else task.failed = true
            task.active = false
            TaskScheduler.tasks.remove(id)
            TaskScheduler.updateRunning()
            // A copy is taken so the handlers can be called without holding the lock.
            handlers = ArrayList<Any?>(task.handlers)
        }
        @Suppress("UNCHECKED_CAST")
        for (h in handlers) (h as (Any?, Throwable?) -> Unit)(value, error)
    }
}
