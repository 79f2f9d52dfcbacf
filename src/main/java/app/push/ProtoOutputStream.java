/*
 * Encodes protobuf-style fields into the caller's byte array between offset and offset plus
 * length. The static size methods count encoded bytes without writing, so a range can be sized
 * first. writeVarint and writeString emit a tag and then a raw varint or length-prefixed UTF-8
 * bytes. Every byte goes through writeByte, which advances the public position and throws
 * IOException once position reaches limit; bytes already written by a failing call stay in place.
 */
package app.push;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Writes protocol buffer fields (varint, length-delimited) into a fixed range of a byte array. */
public final class ProtoOutputStream {
    private final byte[] buffer;
    public int position;
    public final int limit;

    public ProtoOutputStream(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.position = offset;
        this.limit = offset + length;
    }

    /**
     * Counts seven-bit groups, for example 300 needs 2 bytes. Because >>> shifts in zeros, a
     * negative value always takes 10 bytes.
     */
    public static int varintSize(long value) {
        int size = 1;
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    public static int varintFieldSize(int field, long value) {
        return varintSize(field << 3) + varintSize(value);
    }

    public static int stringFieldSize(int field, String value) {
        int length = value.getBytes(StandardCharsets.UTF_8).length;
        return varintSize(field << 3 | 2) + varintSize(length) + length;
    }

    private void writeByte(int b) throws IOException {
        if (position >= limit) {
            throw new IOException("Out of space: position " + position + ", limit " + limit);
        }
        buffer[position++] = (byte) b;
    }

    private void writeRawVarint(long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            // Low seven bits go out first, with 0x80 marking that more follow, so 300 becomes 0xAC
            // then 0x02.
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
    }

    public void writeVarint(int field, long value) throws IOException {
        writeRawVarint(field << 3);
        writeRawVarint(value);
    }

    public void writeString(int field, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The low three bits 2 mark a length-delimited field, while writeVarint's tag leaves them
        // 0.
        writeRawVarint(field << 3 | 2);
        writeRawVarint(bytes.length);
        for (byte b : bytes) {
            writeByte(b);
        }
    }
}
