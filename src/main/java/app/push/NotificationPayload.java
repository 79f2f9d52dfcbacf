/*
 * Payload subtype that adds the name of a notification event.
 */
package app.push;

public class NotificationPayload extends Payload {
    /** The notification event's name. */
    public String event;
}
