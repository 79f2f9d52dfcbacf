/*
 * A second Payload subtype that also carries a notification event name.
 */
package app.push;

public class NotificationPayloadExtra extends Payload {
    /** The notification event's name. */
    public String event;
}
