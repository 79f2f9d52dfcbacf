package com.galmero.gv_native.engine

/** 片段的调色规约：look.lut 已按计划的 luts 表换成 LUT 文件路径。 */
data class LookSpec(val lut: String?)
