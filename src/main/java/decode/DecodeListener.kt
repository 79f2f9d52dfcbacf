/*
 * Callback handed each decoded bitmap together with a Glide BitmapPool.
 */
package decode

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool

interface DecodeListener {
    fun onBitmapDecoded(store: BitmapPool, bitmap: Bitmap)
}
