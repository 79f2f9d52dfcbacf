package com.galmero.gv_native.engine

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 成片的帧时间轴：各段按 [fps] 折算的帧数，相邻两段按转场时长重叠。
 * 段 i 占 [startFrames]\[i], [endFrames]\[i])，[overlaps]\[i] 是段 i 与 i+1 的重叠帧数（切换为 0）。
 */
class FrameIndex(durs: List<Int>, transitions: List<AnimPart>, fps: Int) {
    val lengthFrames = IntArray(durs.size) { maxOf(1, (durs[it] * fps / 1000.0).roundToInt()) }
    val overlaps = IntArray(maxOf(0, durs.size - 1)) { i ->
        val t = transitions.getOrNull(i)
        if (t == null || t.type == "cut") 0
        else min((t.dur * fps / 1000.0).roundToInt(), min(lengthFrames[i], lengthFrames[i + 1]))
    }
    val startFrames = IntArray(durs.size)
    val endFrames = IntArray(durs.size)

    init {
        var start = 0
        for (i in durs.indices) {
            startFrames[i] = start
            endFrames[i] = start + lengthFrames[i]
            if (i < overlaps.size) start = endFrames[i] - overlaps[i]
        }
    }

    fun frameCount(): Int = endFrames.maxOrNull() ?: 0

    /** 第 [frame] 帧上的各段：(段下标, 段内帧号)，转场中有两段。 */
    fun bindingsAt(frame: Int): ArrayList<Pair<Int, Int>> {
        val out = ArrayList<Pair<Int, Int>>(2)
        for (i in startFrames.indices) {
            if (frame >= startFrames[i] && frame < endFrames[i]) out.add(i to frame - startFrames[i])
        }
        return out
    }
}
