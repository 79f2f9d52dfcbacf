package load

import java.security.MessageDigest

/** Glide's load options and cache strategy, under the names the callers use. */
typealias LoadOptions = com.bumptech.glide.load.Options
typealias WriteStrategy = com.bumptech.glide.load.EncodeStrategy

/** Feeds an option's value into a cache key. */
interface KeyUpdater {
    fun update(bytes: ByteArray, value: Any, digest: MessageDigest)
}
