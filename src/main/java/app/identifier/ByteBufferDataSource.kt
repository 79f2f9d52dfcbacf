/*
 * Serves an in-memory ByteBuffer to Android media readers as a MediaDataSource.
 */
package app.identifier

import android.media.MediaDataSource
import java.nio.ByteBuffer

/** Media held in memory, read by position. */
class ByteBufferDataSource(private val buffer: ByteBuffer) : MediaDataSource() {
    /**
     * Offsets count from index 0 up to limit: with limit 1000, position 900 and size 256 return
     * 100, and position 1000 returns -1 for end of data.
     */
    override fun readAt(position: Long, dest: ByteArray, offset: Int, size: Int): Int {
        if (position >= buffer.limit()) return -1
        val count = minOf(size.toLong(), buffer.limit() - position).toInt()
        buffer.duplicate().apply { position(position.toInt()) }.get(dest, offset, count)
        return count
    }

    override fun getSize(): Long = buffer.limit().toLong()

    override fun close() {}
}
