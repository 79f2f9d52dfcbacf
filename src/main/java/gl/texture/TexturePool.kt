package gl.texture

import app.export3.TextureEntry

/** Spare textures kept for reuse, at most [capacity] of them. */
class TexturePool(val capacity: Int) {
    val cache = ArrayDeque<TextureEntry>(capacity)
}
