package com.galmero.gv_native.engine

/** 一份混好的声音：文件（没有声音时为 null）、测得响度与校正量（dB）、时长（µs）。 */
data class CacheEntry(val path: String?, val lufs: Double, val gainDb: Double, val durationUs: Long)
