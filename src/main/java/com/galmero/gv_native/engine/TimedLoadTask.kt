package com.galmero.gv_native.engine

import java.util.concurrent.Callable

// 带计时的段加载任务：记录排队、建源与首帧耗时。
class TimedLoadTask(val factory: () -> Any, val enqueuedAtNanos: Long, val clock: FrameClock) : Callable<Any> {
    override fun call(): Any {
        val started = System.nanoTime()
        // The factory must return a VideoSegmentSource, or this cast throws.
        val source = factory() as VideoSegmentSource
        val created = System.nanoTime()
        source.advanceToFrame(0, 0L, false) // 推进到首帧
        // Queue and build times are truncated to whole ms; the first-frame time is measured by
        // clock from created.
        source.debugLabel = "排队 ${(started - enqueuedAtNanos) / 1_000_000}ms、建 ${(created - started) / 1_000_000}ms、首帧 ${clock.elapsedMs(created)}ms"
        return source
    }
}
