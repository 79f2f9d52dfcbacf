package app.export3

/**
 * 单个片段的导出规格。
 */
data class GvSegmentSpec(
    val index: Int,
    val id: String,
    val kind: String,
    val path: String?,
    val srcKey: String?,
    val dur: Int,
    val inMs: Int,
    val speed: Double,
    /** 定格 */
    val freeze: Boolean,
    val frame: GvFrameSpec,
    val grade: String?,
    val orig: OrigSpec,
    val cardRGB: N5.k_2,
    val layers: List<Any>,
    val speedMap: PiecewiseCurve,
    val curved: Boolean,
    val reverse: Boolean,
    val orient: OrientSpec?,
    val crop: CropSpec?,
    val look: Filter?,
    val anim: ClipAnimSpec?,
    val bg: BgSpec,
) {
    /** 是否为非定格的视频片段 */
    fun isMovingVideo(): Boolean {
        // A frozen video holds one frame, so only kind "video" with freeze off counts as moving;
        // other kinds never do.
        return kind == "video" && !freeze
    }
}
