/*
 * A mutable holder for one packet's header and payload, filled through setters and read by
 * SlimPacketWriter. The id is made lazily: the first getId without a set id assigns one from a
 * random part and a process-wide counter. Later reads and writes of that packet then see the same
 * value.
 */
package app.push;

import java.util.concurrent.atomic.AtomicInteger;

/** A packet of the push connection's binary protocol: header fields and a payload. */
public final class SlimPacket {
    /**
     * Shared by all packets. Being atomic, concurrent calls get distinct numbers.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public String appId;
    public int channelId;
    public String command;
    public String subCommand;
    public String id;
    /**
     * Empty rather than null, so a packet sent without setPayload writes a zero length.
     */
    public byte[] payload = new byte[0];
    /** The key the payload is encrypted with, or null for plain. */
    public String payloadKey;
    public String host;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setCommand(String command, String subCommand) {
        this.command = command;
        this.subCommand = subCommand;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Made on first use when none was set. */
    public String getId() {
        if (id == null) {
            // For example "Slim", five random characters, "-", then 1 on the first counter use.
            id = "Slim" + PushUtils.randomString(5) + "-" + NEXT_ID.incrementAndGet();
        }
        return id;
    }

    public void setPayload(byte[] payload, String payloadKey) {
        this.payload = payload;
        this.payloadKey = payloadKey;
    }
}
