// Stand-in for the Heytap push SDK's message statistic model (not served by any registry).
package com.heytap.msp.push.mode;

public class MessageStat {
    public final String messageId;
    public final String eventId;
    public final long eventTime;

    public MessageStat(String messageId, String eventId, long eventTime) {
        this.messageId = messageId;
        this.eventId = eventId;
        this.eventTime = eventTime;
    }
}
