package com.galmero.gv_native.engine

import android.graphics.BitmapFactory

/**
 * Decodes photo segment [index] for [loader]: at most 2048 px on its longer side, into
 * loader.cache; it leaves loader.pending either way. A loader released meanwhile gets nothing.
 */
class PhotoDecodeTask(private val loader: PhotoLoader, private val segment: GvSegmentSpec, private val index: Int) : Runnable {
    override fun run() {
        val bitmap = try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(segment.path, bounds)
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
            BitmapFactory.decodeFile(segment.path, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (e: Exception) {
            null
        }
        synchronized(loader.lock) {
            loader.pending.remove(index)
            if (bitmap != null && !loader.released) loader.cache[index] = bitmap else bitmap?.recycle()
        }
    }
}
