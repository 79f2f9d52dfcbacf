package com.galmero.gv_native.engine

/**
 * 帧运镜规格。
 */
data class GvFrameSpec(
    val fit: String,
    val x: Double,
    val y: Double,
    /** 缩放倍率 */
    val zoom: Double,
    val motion: String,
    val panDir: Int,
)
