/*
 * Immutable value bundling a media path with its in-point, start and end, volume, fade-in and
 * fade-out lengths, and a loop flag.
 */
package com.galmero.gv_native.engine

data class BgmSpec(
    val path: String, val inMs: Int, val start: Int, val end: Int,
    val volume: Double, val fadeIn: Int, val fadeOut: Int, val loop: Boolean,
) {
    override fun toString() =
        "GvBgmSpec(path=$path, inMs=$inMs, start=$start, end=$end, volume=$volume, fadeIn=$fadeIn, fadeOut=$fadeOut, loop=$loop)"
}
