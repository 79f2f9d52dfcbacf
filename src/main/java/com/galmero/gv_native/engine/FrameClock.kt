package com.galmero.gv_native.engine

/** 计时起点之后经过的毫秒数（以 System.nanoTime 计）。 */
open class FrameClock {
    open fun elapsedMs(sinceNanos: Long): Long = (System.nanoTime() - sinceNanos) / 1_000_000
}
