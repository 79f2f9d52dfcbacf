/*
 * Immutable per-segment export settings: source location, timing, speed and speed curve, framing,
 * crop, look, animation and background, plus a check for video that actually moves.
 */
package com.galmero.gv_native.engine

/**
 * 单个片段的导出规格。
 */
data class GvSegmentSpec(
    @JvmField val index: Int,
    @JvmField val id: String,
    @JvmField val kind: String,
    @JvmField val path: String?,
    @JvmField val srcKey: String?,
    @JvmField val dur: Int,
    @JvmField val inMs: Int,
    @JvmField val speed: Double,
    /** 定格 */
    @JvmField val freeze: Boolean,
    @JvmField val frame: GvFrameSpec,
    @JvmField val grade: String?,
    @JvmField val orig: OrigSpec,
    @JvmField val cardRGB: Triple<Float, Float, Float>,
    @JvmField val layers: List<Any>,
    @JvmField val speedMap: PiecewiseCurve,
    @JvmField val curved: Boolean,
    @JvmField val reverse: Boolean,
    @JvmField val orient: OrientSpec?,
    @JvmField val crop: CropSpec?,
    @JvmField val look: LookSpec?,
    @JvmField val anim: ClipAnimSpec?,
    @JvmField val bg: BgSpec,
) {
    /** 是否为非定格的视频片段 */
    fun isMovingVideo(): Boolean {
        // Frozen video segments count as not moving, as does any non-video kind.
        return kind == "video" && !freeze
    }
}
