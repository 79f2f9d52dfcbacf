/*
 * Holds per-plan rendering state: a photo loader, each segment's in point, a frame timeline built
 * from segment durations, transitions and fps, and volatile fields and callbacks shared between
 * threads. recycle drops two callbacks, then clears the photo cache. frameIndexAt rounds time
 * times fps, so 1,500,000 µs at 30 fps gives frame 45, clamped into the valid range.
 */
package com.galmero.gv_native.engine

import app.render.FrameDrawnListener
import callbacks.Callback
import kotlin.math.roundToLong

class FrameSource(@JvmField val plan: EditPlan, @JvmField val useCache: Boolean) {
    val photoLoader = PhotoLoader(plan)
    // 各段的入点
    val inPointsMs: IntArray = IntArray(plan.segments.size) { plan.segments[it].inMs }
    @Volatile var callback: ((Any?) -> Unit)? = null
    @Volatile var renderer: FrameDrawnListener? = null
    @JvmField @Volatile var released = false
    @JvmField @Volatile var textureCache: TextureCache? = null
    @Volatile var frameStore: FrameStore? = null
    @Volatile var lastSeekUs = 0L
    @Volatile var ready = false
    // 视频帧时间轴：各段时长、转场与输出帧率
    @JvmField val frameMap = FrameIndex(plan.segments.map { it.dur }, plan.transitions, plan.output.fps)
    /**
     * Starts at -1, which is below any valid frame index.
     */
    @JvmField @Volatile var lastIndex = -1
    @Volatile var hasFrames = true
    @Volatile var hiddenLayerIds: Set<Any?> = emptySet()
    /** 目标帧画出（或放弃）时回报，true 表示画出了。 */
    @Volatile var onReady: ((Boolean) -> Unit)? = null
    /** 热换后需要按新帧重新定位时调用：(时刻 µs, 目标帧)。 */
    @Volatile var onSeek: ((Long, Int) -> Unit)? = null
    /** 每画完一帧回报帧号（导出进度）。 */
    @JvmField @Volatile var onFrameDrawn: Callback? = null
    /** 最近一次 seek 发出的时刻（System.nanoTime），量出帧耗时用。 */
    @JvmField @Volatile var lastSeekNanos = 0L
    @Volatile var renderEnabled = true
    @JvmField @Volatile var stats: FrameStats? = null

    /** 不再使用：停掉照片加载并放掉缓存。 */
    fun recycle() {
        onReady = null
        onFrameDrawn = null
        clearCache()
    }

    fun clearCache() {
        photoLoader.released = true
        // Under the loader's lock, each cached value is cast to Bitmap and recycled, then the map
        // is emptied. A value that is not a Bitmap makes the cast throw.
        synchronized(photoLoader.lock) { photoLoader.cache.values.forEach { (it as android.graphics.Bitmap).recycle() }; photoLoader.cache.clear() }
    }
    // 时间（µs）换算为帧下标，夹在 [0, 末帧] 内
    fun frameIndexAt(timeUs: Long) = (frameMap.frameCount() - 1).let { endIdx -> (timeUs * plan.output.fps / 1_000_000.0).roundToLong().toInt().coerceIn(0, if (endIdx < 0) 0 else endIdx) }
}
