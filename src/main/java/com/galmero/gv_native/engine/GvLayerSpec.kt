package com.galmero.gv_native.engine

import kotlin.math.max

/** 单个图层的规格。 */
data class GvLayerSpec(
    val id: String,
    val path: String,
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val start: Int,
    val end: Int,
    val fadeIn: Int,
    val fadeOut: Int,
    val enter: EnterSpec?,
    val move: MoveSpec?,
    val z: Double,
    val anim: LayerAnimSpec?,
    val reveal: RevealSpec?,   // 揭开动画
) {
    /**
     * 在时刻 tMs（毫秒，与 start、move、enter 同单位）的生效位置。
     * - 基线 = (x, y)；若有 move，则按其进度线性插向 move 的目标点；
     * - enter 的 (dx, dy) 偏移按 (1 - 入场进度) 线性衰减至 0。
     */
    fun positionAt(tMs: Double): Pair<Double, Double> {
        var x = this.x
        var y = this.y

        move?.let { m ->
            val mStart = m.t0
            val dur = m.dur
            // With no positive duration the move jumps fully at its start time instead of
            // interpolating.
            val prog = if (dur <= 0) {
                if (tMs >= mStart) 1.0 else 0.0
            } else {
                ((tMs - mStart) / dur).coerceIn(0.0, 1.0)
            }
            // prog 0.5 puts x halfway between the base and x1.
            x += (m.x1 - x) * prog
            y += (m.y1 - y) * prog
        }

        enter?.let { e ->
            val durationMs = e.duration
            if (durationMs > 0) {
                // Clamped at zero so the enter offset is gone once entry has finished.
                val remaining = max(0.0, 1 - (tMs - start) / durationMs)
                x += e.dx * remaining
                y += e.dy * remaining
            }
        }

        return x to y
    }
}
