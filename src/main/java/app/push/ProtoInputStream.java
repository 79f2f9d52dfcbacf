/*
 * Decodes protocol buffer wire data from one slice of a byte array. position moves forward from
 * offset and has to stay below limit; readTag, readVarint and readString advance it, and skipField
 * jumps over a field the caller does not handle. Running out of bytes in the middle of a value
 * throws InvalidProtoMessageException, while running out between fields makes readTag return 0.
 */
package app.push;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Reads protocol buffer fields from a range of a byte array; lastTag is the tag last read (0 at the end). */
public final class ProtoInputStream {
    private final byte[] buffer;
    private int position;
    private final int limit;
    public int lastTag;

    public ProtoInputStream(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.position = offset;
        // limit is one past the last readable byte; offset 4 and length 10 read indexes 4 through
        // 13.
        this.limit = offset + length;
    }

    /**
     * The byte comes back sign-extended, but callers test only its low eight bits, so the sign has
     * no effect.
     */
    private int readByte() throws IOException {
        if (position >= limit) {
            throw new InvalidProtoMessageException("Truncated message.");
        }
        return buffer[position++];
    }

    /** The next field's tag, or 0 at the end of the input. */
    public int readTag() throws IOException {
        if (position >= limit) {
            lastTag = 0;
            return 0;
        }
        lastTag = readVarint();
        if (lastTag == 0) {
            throw new InvalidProtoMessageException("Protocol message contained an invalid tag (zero).");
        }
        return lastTag;
    }

    public int readVarint() throws IOException {
        // Keeps only the low 32 bits of the 64-bit value.
        return (int) readVarint64();
    }

    public long readVarint64() throws IOException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = readByte();
            // Seven payload bits per byte, lowest group first; the bytes 0xAC 0x02 give 44 | (2 <<
            // 7) = 300.
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        // Reached after ten bytes that all have the continuation bit set, since shift then passes
        // 63 and no more bits fit in 64.
        throw new InvalidProtoMessageException("Malformed varint.");
    }

    public String readString() throws IOException {
        int length = readVarint();
        if (length < 0 || length > limit - position) {
            throw new InvalidProtoMessageException("Truncated message.");
        }
        String value = new String(buffer, position, length, StandardCharsets.UTF_8);
        position += length;
        return value;
    }

    /** Skips a varint, fixed or length-delimited field. */
    public void skipField(int tag) throws IOException {
        // The low three bits of the tag give the wire type; group types 3 and 4 are not handled
        // and throw.
        switch (tag & 7) {
            case 0:
                readVarint64();
                return;
            case 1:
                position += 8;
                return;
            case 2:
                position += readVarint();
                return;
            case 5:
                position += 4;
                return;
            default:
                throw new InvalidProtoMessageException("Protocol message tag had invalid wire type.");
        }
    }
}
