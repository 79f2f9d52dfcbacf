/*
 * Keeps named long counters that many threads can add to at once.
 */
package stats;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Named counters. */
public final class CounterStats {
    private final ConcurrentHashMap<String, AtomicLong> counters = new ConcurrentHashMap<>();

    public void increment(String name, long delta) {
        // computeIfAbsent makes exactly one counter per name even under races, and addAndGet adds
        // atomically; a negative delta lowers the count.
        counters.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(delta);
    }

    public long get(String name) {
        AtomicLong counter = counters.get(name);
        return counter == null ? 0L : counter.get();
    }
}
