package app.export3

import app.render.LayerRenderer
import kotlin.math.roundToLong

class FrameSource(val source: EditPlan, val useCache: Boolean) {
    val bitmapCache = PhotoLoader(source)
    // 各段的入点
    val clipFrameIndexes: IntArray = IntArray(source.segments.size) { source.segments[it].inMs }
    @Volatile var callback: ((Any?) -> Unit)? = null
    @Volatile var renderer: LayerRenderer? = null
    @Volatile var released = false
    @Volatile var state: TextureCache? = null
    @Volatile var frameStore: FrameStore? = null
    @Volatile var lastSeekUs = 0L
    @Volatile var ready = false
    // 视频帧时间轴：各段时长、转场与输出帧率
    val frameMap = FrameIndex(source.segments.map { it.dur }, source.transitions, source.output.fps)
    @Volatile var lastIndex = -1
    @Volatile var hasFrames = true
    @Volatile var pendingKeys: Set<Any?> = emptySet()

    fun clearCache() {
        bitmapCache.released = true
        synchronized(bitmapCache.lock) { bitmapCache.cache.values.forEach { it.recycle() }; bitmapCache.cache.clear() }
    }
    // 时间（µs）换算为帧下标，夹在 [0, 末帧] 内
    fun frameIndexAt(timeUs: Long) = (frameMap.frameCount() - 1).let { endIdx -> (timeUs * source.output.fps / 1_000_000.0).roundToLong().toInt().coerceIn(0, if (endIdx < 0) 0 else endIdx) }
}
