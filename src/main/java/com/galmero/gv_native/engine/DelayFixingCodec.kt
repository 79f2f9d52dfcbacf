/*
 * getOutputFormat rebuilds the Format through buildUpon only when encoderDelay is 1600, so every
 * other field is carried over. A null format stays null, and all other Codec calls pass straight
 * through.
 */
package com.galmero.gv_native.engine

import androidx.media3.common.Format
import androidx.media3.transformer.Codec

/**
 * 包一层 [Codec]：输出格式里 encoderDelay 报成 1600 的改报 2048，其余调用原样转给 [delegate]
 * （由 [AacAwareEncoderFactory] 套上）。
 */
class DelayFixingCodec(val delegate: Codec) : Codec by delegate {
    override fun getOutputFormat(): Format? {
        val format = delegate.outputFormat ?: return null
        return if (format.encoderDelay != 1600) {
            format
        } else {
            format.buildUpon().setEncoderDelay(2048).build()
        }
    }
}
