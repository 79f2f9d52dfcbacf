/*
 * Contract pairing a GIF-to-file write that reports success as a boolean with Glide's choice of
 * encode strategy under given options.
 */
package load

import com.bumptech.glide.load.EncodeStrategy
import com.bumptech.glide.load.Options
import java.io.File

/** Writes a loaded resource to a file, and tells how a resource is best cached. */
interface ResourceWriter {
    fun writeGif(data: Any, file: File, options: Options): Boolean

    fun getEncodeStrategy(options: Options): EncodeStrategy
}
