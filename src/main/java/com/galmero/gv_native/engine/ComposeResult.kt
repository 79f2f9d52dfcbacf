package com.galmero.gv_native.engine

import androidx.media3.transformer.Composition

/**
 * 一次合成的结果：帧来源及其持有者、media3 [composition]、提示 [notes]、测得响度 [lufs]
 * 与校正量 [gainDb]、混好的声音文件 [audioPath]。
 */
class ComposeResult(
    val frames: FrameSource,
    val holder: FrameSourceHolder,
    val composition: Composition,
    val notes: ArrayList<String>,
    val lufs: Double,
    val gainDb: Double,
    val audioPath: String?,
) {
    /** 快速合成时跳过了响度校正，之后要再合成一次完整的。 */
    var loudnessSkipped = false
}
