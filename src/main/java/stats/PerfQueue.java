/*
 * Holds pending performance records under a two-level key.
 */
package stats;

import java.util.HashMap;

/** Queued perf records: by "eventCode#type", then by detail. */
public final class PerfQueue {
    public final HashMap<String, Object> perfByKey = new HashMap<>();
}
