/*
 * Immutable value holding a path, two millisecond times and the original width and height.
 */
package com.galmero.gv_native.engine

// 倒放素材规约
data class ReversedSpec(val path: String, val aMs: Double, val eMs: Double, val origW: Int, val origH: Int) {
    override fun toString() = "GvReversedSpec(path=$path, aMs=$aMs, eMs=$eMs, origW=$origW, origH=$origH)"
}
