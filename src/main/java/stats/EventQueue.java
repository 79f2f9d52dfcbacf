/*
 * Holds pending event records keyed by event type.
 */
package stats;

import java.util.HashMap;

/** Queued event records by event type. */
public final class EventQueue {
    public final HashMap<String, Object> eventsByType = new HashMap<>();
}
