package load

import java.io.File

/** Writes a loaded resource to a file, and tells how a resource is best cached. */
interface ResourceWriter {
    fun writeGif(data: Any, os: File, options: LoadOptions): Boolean

    fun getEncodeStrategy(options: LoadOptions): WriteStrategy
}
