/*
 * Serializes one packet per write call through a big-endian DataOutputStream, then flushes. Any
 * IOException becomes SlimBindException. Fields go out in fixed order, so a reader must consume
 * them in that same order.
 */
package app.push;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Frames slim packets onto the connection: magic 0xC2FE, version 5, channel, then command,
 * sub-command, id and app id as UTF strings ("" for none), then the payload's length and bytes.
 */
public final class SlimPacketWriter {
    public static final int MAGIC = 0xC2FE;
    private final DataOutputStream out;

    public SlimPacketWriter(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public void write(SlimPacket packet) throws SlimBindException {
        try {
            out.writeShort(MAGIC);
            out.writeShort(5);
            out.writeShort(packet.channelId);
            // writeUTF uses a two-byte length prefix, so a string over 65535 encoded bytes throws
            // an IOException, which surfaces as SlimBindException.
            out.writeUTF(packet.command == null ? "" : packet.command);
            out.writeUTF(packet.subCommand == null ? "" : packet.subCommand);
            // Calling getId may assign the packet's id as a side effect.
            out.writeUTF(packet.getId());
            out.writeUTF(packet.appId == null ? "" : packet.appId);
            // A four-byte length precedes the raw payload bytes.
            out.writeInt(packet.payload.length);
            out.write(packet.payload);
            out.flush();
        } catch (IOException e) {
            // Bytes written before the failure may already have reached the stream.
            throw new SlimBindException("write slim packet failed", e);
        }
    }
}
