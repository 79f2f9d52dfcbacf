/*
 * A single-thread scheduler built with the named thread factory. The static instance is a raw
 * AtomicReference, so get returns Object.
 */
package app.push;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

/** The push client's one thread for delayed tasks. */
public final class TimerExecutor extends ScheduledThreadPoolExecutor {
    public static final AtomicReference instance = new AtomicReference();

    public TimerExecutor() {
        super(1, new NamedThreadFactory("timer"));
    }
}
