package com.galmero.gv_native.engine

/** Spare textures kept for reuse, at most [capacity] of them. */
class TexturePool(val capacity: Int) {
    val cache = ArrayDeque<TextureEntry>(capacity)
}
