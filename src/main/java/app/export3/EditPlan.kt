package app.export3

import kotlin.math.floor
import kotlin.math.max

data class EditPlan(
    val ratio: String,
    val designW: Int,
    val designH: Int,
    val segments: ArrayList<GvSegmentSpec>,
    val transitions: ArrayList<AnimPart>,
    val overlays: ArrayList<GvLayerSpec>,
    val keepOriginal: Boolean,
    val bgm: BgmSpec?,
    val voice: ArrayList<BgmSpec>,
    val duck: DuckSpec?,
    val aigcBadge: Boolean,
    val badge: GvLayerSpec?,
    val aigcTrace: ArrayList<String>?,
    val output: OutputSpec,
    val features: ArrayList<String>,
    val tracks: ArrayList<String>,
    val reversed: HashMap<String, Transform>,
    val retimed: HashMap<String, Transform>,
    val proxies: HashMap<String, Transform>,
) {
    /**
     * Rounds designW * scale to the nearest even number, at least 2. For example, 1080 * 0.5 →
     * 540, and 1000 * 0.333 = 333 → 166.5 → 167 → 334.
     */
    val scaledWidth: Int
        get() = let {
            val n = designW * output.scale / 2
            // Rounds halves away from zero, so 166.5 → 167 and -166.5 → -167.
            val r = if (n >= 0) floor(n + 0.5) else -floor(-n + 0.5)
            // The floor of 2 also covers zero or negative results.
            max(2.0, r * 2).toInt()
        }
    /**
     * Same even rounding as scaledWidth, applied to designH.
     */
    val scaledHeight: Int
        get() = let {
            val n = designH * output.scale / 2
            val r = if (n >= 0) floor(n + 0.5) else -floor(-n + 0.5)
            max(2.0, r * 2).toInt()
        }

    /** 查片段对应的代理素材（按 GvSegmentSpec.key 优先，path 兜底） */
    fun findProxy(seg: GvSegmentSpec): Transform? {
        var found: Transform? = null
        if (seg.key != null) {
            found = proxies[seg.key]
        }
        // The path is used only when the key is null or has no proxy.
        return found ?: seg.path?.let { proxies[it] }
    }

    override fun toString(): String =
        "GvPlan(ratio=$ratio, designW=$designW, designH=$designH, segments=$segments, transitions=$transitions" +
            ", overlays=$overlays, keepOriginal=$keepOriginal, bgm=$bgm, voice=$voice, duck=$duck" +
            ", aigcBadge=$aigcBadge, badge=$badge, aigcTrace=$aigcTrace, output=$output, features=$features" +
            ", tracks=$tracks, reversed=$reversed, retimed=$retimed, proxies=$proxies)"
}
