/*
 * Holds per-property easing key tracks and an optional loop setting for a layer animation.
 */
package com.galmero.gv_native.engine

data class LayerAnimSpec(val tracks: Map<String, List<EaseKey>>, val loop: LoopSpec?) {
    override fun toString() = "GvLayerAnimSpec(tracks=$tracks, loop=$loop)"
}
