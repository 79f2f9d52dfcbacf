/*
 * A hand-written protobuf message for the bind request with six string fields. Each field is
 * written, sized and read only together with its has-flag. writeTo and getSerializedSize walk the
 * same fields in number order, so the two agree field for field. mergeFrom reads length-delimited
 * tags for fields 1 to 6 and skips any other tag. An empty string whose flag is set is still sent,
 * and a value whose flag is clear is left out.
 */
package app.push;

import java.io.IOException;

/**
 * The BIND request's body: token (1), kick (2), auth method (3), client attributes (4), cloud
 * attributes (5) and signature (6), each sent only when its has-flag is set.
 */
public final class BindPacketBuilder extends ProtoMessage {
    public String token = "";
    public String kick = "";
    public String authMethod = "";
    public String clientAttrs = "";
    public String cloudAttrs = "";
    public String sign = "";
    public boolean hasToken;
    public boolean hasKick;
    public boolean hasAuthMethod;
    public boolean hasClientAttrs;
    public boolean hasCloudAttrs;
    public boolean hasSign;
    /** The cached serialized size; -1 until computed. */
    public int cachedSize = -1;

    public byte[] build() {
        // Clearing the cached size first means a later getCachedSize recomputes it, so field
        // changes made since the last size call are counted.
        cachedSize = -1;
        return toByteArray();
    }

    @Override
    public int getCachedSize() {
        if (cachedSize < 0) {
            cachedSize = getSerializedSize();
        }
        return cachedSize;
    }

    @Override
    public int getSerializedSize() {
        int size = 0;
        if (hasToken) size += ProtoOutputStream.stringFieldSize(1, token);
        if (hasKick) size += ProtoOutputStream.stringFieldSize(2, kick);
        if (hasAuthMethod) size += ProtoOutputStream.stringFieldSize(3, authMethod);
        if (hasClientAttrs) size += ProtoOutputStream.stringFieldSize(4, clientAttrs);
        if (hasCloudAttrs) size += ProtoOutputStream.stringFieldSize(5, cloudAttrs);
        if (hasSign) size += ProtoOutputStream.stringFieldSize(6, sign);
        return size;
    }

    @Override
    public ProtoMessage mergeFrom(ProtoInputStream in) throws IOException {
        int tag;
        // A tag of 0 ends the loop. A field that appears twice keeps its last value.
        while ((tag = in.readTag()) != 0) {
            switch (tag) {
                // Each tag is the field number shifted left three bits, plus wire type 2
                // (length-delimited). For example, field 1 gives 10 and field 6 gives 50. A string
                // field sent with another wire type falls through to skipField.
                case 1 << 3 | 2: hasToken = true; token = in.readString(); break;
                case 2 << 3 | 2: hasKick = true; kick = in.readString(); break;
                case 3 << 3 | 2: hasAuthMethod = true; authMethod = in.readString(); break;
                case 4 << 3 | 2: hasClientAttrs = true; clientAttrs = in.readString(); break;
                case 5 << 3 | 2: hasCloudAttrs = true; cloudAttrs = in.readString(); break;
                case 6 << 3 | 2: hasSign = true; sign = in.readString(); break;
                default: in.skipField(tag);
            }
        }
        return this;
    }

    @Override
    public void writeTo(ProtoOutputStream out) throws IOException {
        if (hasToken) out.writeString(1, token);
        if (hasKick) out.writeString(2, kick);
        if (hasAuthMethod) out.writeString(3, authMethod);
        if (hasClientAttrs) out.writeString(4, clientAttrs);
        if (hasCloudAttrs) out.writeString(5, cloudAttrs);
        if (hasSign) out.writeString(6, sign);
    }
}
