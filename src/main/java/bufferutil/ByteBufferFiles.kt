package bufferutil

import com.bumptech.glide.util.ByteBufferUtil
import java.io.File
import java.nio.ByteBuffer

object ByteBufferFiles {
    @JvmStatic
    fun toFile(buffer: ByteBuffer, file: File) = ByteBufferUtil.toFile(buffer, file)
}
