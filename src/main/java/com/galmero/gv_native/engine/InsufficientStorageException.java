/*
 * Checked exception with a fixed message that carries how many bytes were required.
 */
package com.galmero.gv_native.engine;

public final class InsufficientStorageException extends Exception {
    public final long requiredBytes;

    public InsufficientStorageException(long requiredBytes) {
        super("手机存储空间不够");
        this.requiredBytes = requiredBytes;
    }
}
