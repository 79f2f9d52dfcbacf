package com.galmero.gv_native.engine

/** 一张 GL 纹理及其尺寸。 */
data class TextureEntry(val texId: Int, val width: Int, val height: Int)
