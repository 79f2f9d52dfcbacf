/*
 * Bundles a byte array with a long ts and int flags; the array is held by reference, not copied.
 */
package com.galmero.gv_native.engine;

public final class TimedBytes {
    public final byte[] data;
    public final long ts;
    public final int flags;

    public TimedBytes(byte[] data, long ts, int flags) {
        this.data = data;
        this.ts = ts;
        this.flags = flags;
    }
}
