package app.push3;

public class NotificationPayload extends Payload {
    /** The notification event's name. */
    public String event;
}
