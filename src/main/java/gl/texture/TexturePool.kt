package gl.texture

import com.galmero.gv_native.engine.TextureEntry

/** Spare textures kept for reuse, at most [capacity] of them. */
class TexturePool(val capacity: Int) {
    val cache = ArrayDeque<TextureEntry>(capacity)
}
