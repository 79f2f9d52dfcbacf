package com.galmero.gv_native.engine

/** 一份混好的声音：文件（没有声音时为 null）、测得响度与峰值、时长（µs）。 */
data class CacheEntry(val path: String?, val loudness: Double, val peak: Double, val durationUs: Long)
