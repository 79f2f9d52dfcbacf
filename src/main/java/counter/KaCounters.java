/*
 * Three atomic counters that threads can update without locking; all start at zero, and
 * firstSuccessTime stays 0 until a success is recorded.
 */
package counter;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Modem keep-alive results: when the first success came (elapsed ms, 0 none), successes, failures. */
public final class KaCounters {
    public final AtomicLong firstSuccessTime = new AtomicLong();
    public final AtomicInteger successCount = new AtomicInteger();
    public final AtomicInteger failureCount = new AtomicInteger();
}
