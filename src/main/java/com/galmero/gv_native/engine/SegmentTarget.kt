/*
 * Pairs an export frame source, with an optional second layer, with its time range and playback
 * options, and releases both together.
 */
package com.galmero.gv_native.engine

/**
 * 一段导出的帧来源 [target]（可带第二层 [secondTarget]）及其时间范围。
 */
class SegmentTarget(
    val target: ExportTarget,
    val startMs: Int,
    val endMs: Int,
    val secondTarget: ExportTarget? = null,
    val loop: Int = 0,
    val startOffset: Int = 0,
    val enabled: Boolean = false,
    val fromSpeed: Double = startMs.toDouble(),
    val toSpeed: Double = endMs.toDouble(),
) {
    /** 释放 target 与 secondTarget。 */
    fun release() {
        target.release()
        // Released only if present.
        secondTarget?.release()
    }
}
