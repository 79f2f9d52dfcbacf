/*
 * Pure JSON and string helpers with no GL calls. findLayerLocation returns the array that holds a
 * layer and its index, so callers can edit or remove the layer in place. cacheKey flattens the
 * EditPlan fields it lists into one delimited string, which serves as the layout cache key.
 */
package com.galmero.gv_native.engine

import org.json.JSONArray
import org.json.JSONObject

// 层级树纯逻辑：按 id 定位层、布局缓存键（纯数据计算，不碰 GL）。
object LayerUtils {
    // 效果图层种类
    val EFFECT_KINDS = setOf("frame", "look", "orient", "crop", "anim", "bg", "grade", "card")

    // 在 layers（含各段内嵌）与 overlays 中按 id 定位层：返回 (所在数组, 下标)，用于原地改参/删除。
    fun findLayerLocation(doc: JSONObject, layers: JSONArray, id: String?): Pair<JSONArray, Int>? {
        for (i in 0 until layers.length()) {
            val seg = layers.optJSONObject(i) ?: continue
            // Segments without a layers array are skipped, and the top-level entries themselves
            // are never matched by id.
            val inner = seg.optJSONArray("layers") ?: continue
            for (j in 0 until inner.length()) {
                // opt gives null when the id is missing, so a null search id matches the first
                // layer that has no id.
                if (inner.optJSONObject(j)?.opt("id") == id) return Pair(inner, j)
            }
        }
        val over = doc.optJSONArray("overlays")
        if (over != null) for (i in 0 until over.length()) {
            if (over.optJSONObject(i)?.opt("id") == id) return Pair(over, i)
        }
        return null
    }

    // 布局缓存键：尺寸、帧率、各段参数、转场、轨道、配乐、配音与代理/倒放/变速表拼成一串
    fun cacheKey(p: EditPlan): String {
        // Map entries are sorted by key so that the string does not depend on map iteration order.
        // A null bgm appends the literal text null.
        val sb = StringBuilder("${p.scaledWidth}x${p.scaledHeight}|${p.output.fps}|")
        for (s in p.segments) {
            sb.append("${s.id},${s.kind},${s.path},${s.dur},${s.inMs},${s.speed},${s.freeze},${s.reverse}")
            // Curve points enter the key only for curved segments, so a speedMap on a segment that
            // is not curved leaves the key unchanged.
            if (s.curved) sb.append(",c:${s.speedMap.xs.joinToString(":")}/${s.speedMap.ys.joinToString(":")}")
            sb.append(';')
        }
        // Only cut versus transition and the length shape the frames; another transition type is
        // swapped in place (PreviewPlayer.applyPatch).
        sb.append('|').append(p.transitions.joinToString(",") { "${it.type == "cut"}:${it.dur}" }).append('|')
          .append(p.tracks.joinToString(",") { "${it.id}:${it.path}:${it.start}:${it.end}" }).append('|')
          .append(p.bgm?.let { "${it.path}:${it.inMs}:${it.start}:${it.end}:${it.loop}" }).append('|')
          .append(p.voice.joinToString(",") { "${it.path}@${it.start}:${it.duration}" }).append('|')
          .append(p.proxies.entries.sortedBy { it.key }.joinToString(",") { "${it.key}:${it.value}" }).append('|')
          .append(p.reversed.entries.sortedBy { it.key }.joinToString(",") { "${it.key}:${it.value.aMs}:${it.value.eMs}:${it.value.origW}:${it.value.origH}" }).append('|')
          .append(p.retimed.entries.sortedBy { it.key }.joinToString(",") { "${it.key}:${it.value}" })
        return sb.toString()
    }
}
