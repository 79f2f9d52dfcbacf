/*
 * Single-field protobuf message that carries a packet type as its numeric code in field 1. Writing
 * and sizing leave the field out when type is null. Reading takes any tag for field 1 as a varint,
 * whatever its wire type, and skips all other fields.
 */
package app.push;

import java.io.IOException;

/** A push packet's envelope as sent: field 1 is the packet type's code. */
public final class Envelope extends ProtoMessage {
    public PacketType type;
    private int cachedSize = -1;

    @Override
    public int getCachedSize() {
        if (cachedSize < 0) {
            cachedSize = getSerializedSize();
        }
        return cachedSize;
    }

    @Override
    public int getSerializedSize() {
        return type == null ? 0 : ProtoOutputStream.varintFieldSize(1, type.getCode());
    }

    @Override
    public ProtoMessage mergeFrom(ProtoInputStream in) throws IOException {
        int tag;
        while ((tag = in.readTag()) != 0) {
            if (tag >>> 3 == 1) {
                int code = in.readVarint();
                // An unknown code leaves type as it was.
                for (PacketType value : PacketType.values()) {
                    if (value.getCode() == code) {
                        type = value;
                    }
                }
            } else {
                in.skipField(tag);
            }
        }
        return this;
    }

    @Override
    public void writeTo(ProtoOutputStream out) throws IOException {
        if (type != null) {
            out.writeVarint(1, type.getCode());
        }
    }
}
