/*
 * Static helpers that convert between message types, event types and bytes. A numeric type becomes
 * its decimal string, and events map to codes or are looked up by exact name. An envelope is
 * serialized by its own toByteArray.
 */
package app.push;

public final class TinyDataParser {
    private TinyDataParser() {
    }

    /** The message type as the event type of a stats record; null for an unknown type (below 0). */
    public static String eventTypeOf(int messageType) {
        // For example 7 gives "7".
        return messageType < 0 ? null : String.valueOf(messageType);
    }

    public static byte[] serialize(Envelope envelope) {
        return envelope.toByteArray();
    }

    /** -1 for no event. */
    public static int toCode(EventType type) {
        return type == null ? -1 : type.code;
    }

    /** The event with this name, or null. */
    public static EventType fromName(String name) {
        // A linear, case-sensitive scan; a null name matches nothing and yields null.
        for (EventType type : EventType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
