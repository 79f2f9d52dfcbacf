/*
 * Holds GL and decoding state: an access-ordered texture cache bounded by estimated bytes,
 * decoders, pending decoder futures, and frame and surface maps. cacheTexture evicts least
 * recently used textures and deletes their GL names, so it needs the thread with the GL context
 * current. release stops and frees the decoders, hands pending futures to the shared single-thread
 * executor and empties the maps.
 */
package com.galmero.gv_native.engine

import android.opengl.EGLContext
import android.opengl.GLES20
import app.cache.callback.ActionRunnable
import app.widget.NamedThreadFactory
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

class TextureCache {
    var programs: ShaderPrograms? = null
    var eglContext: EGLContext? = null

    val pool = TexturePool(4)

    val frozenFrames = LinkedHashMap<Any, Any>(8, 0.75f, true)

    // Texture cache, bounded to 96 MiB
    val texCache = LinkedHashMap<String, TextureEntry>(32, 0.75f, true)
    var texCacheBytes = 0L
    companion object {
        private const val TEX_CACHE_MAX_BYTES = 96L * 1024 * 1024
        /**
         * Shared by all instances, and entries vanish once their keys are garbage-collected.
         */
        val registry = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
        val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(5))
    }

    // Video decoders and their pending work
    val decoders = LinkedHashMap<Any, VideoSegmentSource>(8, 0.75f, true)
    val pendingDecoders = HashMap<Any, Future<*>>()
    @Volatile var stopped = false
    @Volatile var released = false
    @Volatile var cancelled = false

    val surfaces = LinkedHashMap<Any, Any>(16, 0.75f, true)

    fun release() {
        for (entry in decoders.values) {
            val codec = entry.codec
            // The released flag makes each decoder stop only once, and the swallowed exceptions
            // keep one failing codec from halting cleanup of the rest.
            if (entry.released) continue
            entry.released = true
            try { codec.stop() } catch (e: Exception) {}
            try { codec.release() } catch (e: Exception) {}
            entry.releaseResources(false)
        }
        decoders.clear()
        for (f in pendingDecoders.values) executor.execute(ActionRunnable(f, 27))
        pendingDecoders.clear()
        frozenFrames.clear()
        texCache.clear()
        texCacheBytes = 0L
        surfaces.clear()
        pool.cache.clear()
        programs = null
        eglContext = null
    }

    fun cacheTexture(key: String, t: TextureEntry) {
        // A texture already cached under the key is replaced: its GL texture and bytes go.
        texCache.put(key, t)?.let { old ->
            if (old.texId != 0) GLES20.glDeleteTextures(1, intArrayOf(old.texId), 0)
            texCacheBytes -= old.width.toLong() * old.height * 4
        }
        // Estimated at four bytes per pixel, so a 1920×1080 texture counts 8,294,400 bytes; twelve
        // fit under the 96 MiB limit and a thirteenth evicts the eldest.
        texCacheBytes += t.width.toLong() * t.height * 4
        // The size > 1 check and the key check keep the new texture cached even if it alone
        // exceeds the limit.
        while (texCacheBytes > TEX_CACHE_MAX_BYTES && texCache.size > 1) {
            val eldest = texCache.entries.first()
            if (eldest.key == key) break
            if (eldest.value.texId != 0)
                GLES20.glDeleteTextures(1, intArrayOf(eldest.value.texId), 0)
            texCacheBytes -= eldest.value.width.toLong() * eldest.value.height * 4
            texCache.remove(eldest.key)
        }
    }
}
