package com.galmero.gv_native.engine

/**
 * 片段的替身素材（代理或裁切）：[path] 为实际读取的文件，[offsetUs] 为其相对原片的起点，
 * [hasEffect] 表示替身已带处理效果。样本表来自文件尾的 GVPX 表（见 FrameSyncTable）。
 */
class ProxyMedia(val hasEffect: Boolean, val path: String, val width: Int, val height: Int, val offsetUs: Long) {
    val sampleTable: Lazy<FrameSyncTable?> = lazy { MediaUtils.readSampleTable(java.io.File(path)) }
}
