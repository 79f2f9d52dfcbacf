package com.galmero.gv_native.engine

/** 最近画出的一帧：帧号与存着它的纹理，重画时直接用。 */
class FrameStore(val frameIndex: Int, val texture: TextureEntry)
