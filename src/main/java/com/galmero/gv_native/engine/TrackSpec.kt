/*
 * Immutable description of one media track, with data-class equality and copy, whose toString
 * lists every field under the GvTrackSpec prefix.
 */
package com.galmero.gv_native.engine

/** Per-track media descriptor. */
data class TrackSpec(
    val id: String,
    val kind: String,
    val path: String,
    val inMs: Int,
    val start: Int,
    val end: Int,
    val volume: Double,
    val fadeIn: Int,
    val fadeOut: Int,
    val loop: Boolean,
    val duck: String,
) {
    override fun toString() =
        "GvTrackSpec(id=$id, kind=$kind, path=$path, inMs=$inMs, start=$start, end=$end, " +
            "volume=$volume, fadeIn=$fadeIn, fadeOut=$fadeOut, loop=$loop, duck=$duck)"
}
