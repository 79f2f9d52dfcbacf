package app.push;

import java.util.HashMap;

/** Queued event records by event type. */
public final class EventConfig {
    public final HashMap<String, Object> eventsByType = new HashMap<>();
}
