package decode

import android.graphics.Bitmap
import media.encoder.BitmapStore

interface DecodeListener {
    fun onBitmapDecoded(store: BitmapStore, bitmap: Bitmap)
}
