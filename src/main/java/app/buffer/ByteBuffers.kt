/*
 * Zero-copy ByteBuffer views.
 */
package app.buffer

import java.nio.Buffer
import java.nio.ByteBuffer

object ByteBuffers {
    /** [length] bytes of [buffer] from [offset], sharing its content; the source's position is kept. */
    @JvmStatic
    fun subBuffer(buffer: ByteBuffer, offset: Int, length: Int): ByteBuffer {
        val copy = buffer.duplicate()
        (copy as Buffer).clear()
        (copy as Buffer).position(offset)
        (copy as Buffer).limit(offset + length)
        // E.g. offset 16, length 32 gives 32 bytes starting at byte 16; clear lets the window
        // reach capacity, past the source's limit.
        return copy.slice()
    }
}
