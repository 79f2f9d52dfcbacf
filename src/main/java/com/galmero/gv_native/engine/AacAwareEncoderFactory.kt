/*
 * Plugs into a Media3 Transformer as its encoder factory; Kotlin delegation forwards every call
 * except audio encoding unchanged to the DefaultEncoderFactory.
 */
package com.galmero.gv_native.engine

import android.media.metrics.LogSessionId
import androidx.media3.common.Format
import androidx.media3.transformer.Codec
import androidx.media3.transformer.DefaultEncoderFactory

/**
 * 自定义 [Codec.EncoderFactory]：只给 c2.android.aac.encoder 套一层 [DelayFixingCodec]，其余编码器原样返回。
 */
class AacAwareEncoderFactory(val delegate: DefaultEncoderFactory) : Codec.EncoderFactory by delegate {
    override fun createForAudioEncoding(format: Format, logSessionId: LogSessionId?): Codec {
        val codec = delegate.createForAudioEncoding(format, logSessionId)
        // The match is exact, so any other AAC encoder keeps the delay it reports itself.
        return if (codec.name == "c2.android.aac.encoder") DelayFixingCodec(codec) else codec
    }
}
