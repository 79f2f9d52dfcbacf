/*
 * Gathers everything an export needs as plain Java-visible fields: design size, clip and overlay
 * lists, audio settings, output options and string-keyed maps for reversed, retimed and proxy
 * media. Output pixel size is recomputed from the design size and output.scale on each read, and
 * proxy lookup checks two keys in turn.
 */
package com.galmero.gv_native.engine

import kotlin.math.floor
import kotlin.math.max

data class EditPlan(
    @JvmField val ratio: String,
    @JvmField val designW: Int,
    @JvmField val designH: Int,
    @JvmField val segments: ArrayList<GvSegmentSpec>,
    @JvmField val transitions: ArrayList<AnimPart>,
    @JvmField val overlays: ArrayList<GvLayerSpec>,
    @JvmField val keepOriginal: Boolean,
    @JvmField val bgm: BgmSpec?,
    @JvmField val voice: ArrayList<VoiceSpec>,
    @JvmField val duck: DuckSpec?,
    @JvmField val aigcBadge: Boolean,
    @JvmField val badge: GvLayerSpec?,
    @JvmField val aigcTrace: ArrayList<String>?,
    @JvmField val output: OutputSpec,
    @JvmField val features: ArrayList<String>,
    @JvmField val tracks: ArrayList<TrackSpec>,
    @JvmField val reversed: HashMap<String, ReversedSpec>,
    @JvmField val retimed: HashMap<String, String>,
    @JvmField val proxies: HashMap<String, ProxyMedia>,
) {
    /**
     * Halves, rounds half away from zero and doubles, giving an even size of at least 2. For
     * example, 1080 at scale 0.333 gives 179.82, then 180, then 360, and 1079 at scale 1.0 gives
     * 539.5, then 540, then 1080.
     */
    val scaledWidth: Int
        get() = let {
            val n = designW * output.scale / 2
            val r = if (n >= 0) floor(n + 0.5) else -floor(-n + 0.5)
            max(2.0, r * 2).toInt()
        }
    /**
     * Same even, at-least-2 rounding as scaledWidth, applied to designH.
     */
    val scaledHeight: Int
        get() = let {
            val n = designH * output.scale / 2
            val r = if (n >= 0) floor(n + 0.5) else -floor(-n + 0.5)
            max(2.0, r * 2).toInt()
        }

    /** 查片段对应的代理素材（按 GvSegmentSpec.srcKey 优先，path 兜底） */
    fun findProxy(seg: GvSegmentSpec): ProxyMedia? {
        var found: ProxyMedia? = null
        // A srcKey that is set but has no map entry still falls through to the path lookup; if
        // both miss, the result is null.
        if (seg.srcKey != null) {
            found = proxies[seg.srcKey]
        }
        return found ?: seg.path?.let { proxies[it] }
    }

    /**
     * Printed under the name GvPlan.
     */
    override fun toString(): String =
        "GvPlan(ratio=$ratio, designW=$designW, designH=$designH, segments=$segments, transitions=$transitions" +
            ", overlays=$overlays, keepOriginal=$keepOriginal, bgm=$bgm, voice=$voice, duck=$duck" +
            ", aigcBadge=$aigcBadge, badge=$badge, aigcTrace=$aigcTrace, output=$output, features=$features" +
            ", tracks=$tracks, reversed=$reversed, retimed=$retimed, proxies=$proxies)"
}
