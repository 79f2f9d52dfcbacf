/*
 * Packet kinds with fixed codes 1 to 12; getCode returns the code, which here is always the
 * ordinal plus one.
 */
package app.push;

/** What a push packet carries. */
public enum PacketType {
    Registration(1), UnRegistration(2), Subscription(3), UnSubscription(4), SendMessage(5), AckMessage(6), SetConfig(7),
    ReportFeedback(8), Notification(9), Command(10), MultiConnectionBroadcast(11), MultiConnectionResult(12);

    private final int code;

    PacketType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
