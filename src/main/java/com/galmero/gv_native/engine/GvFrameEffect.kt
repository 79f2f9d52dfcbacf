/*
 * Supplies a GL effect that builds a GvFrameProgram over the shared FrameSourceHolder when the
 * video pipeline asks for its shader program.
 */
package com.galmero.gv_native.engine

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

@OptIn(markerClass = [UnstableApi::class])
@Suppress("UnstableApiUsage")
internal class GvFrameEffect(
    private val frameConfig: FrameSourceHolder,
) : GlEffect {
    @Throws(VideoFrameProcessingException::class)
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram {
        // Requesting HDR throws VideoFrameProcessingException, so a program is built only for SDR
        // processing.
        if (useHdr) {
            throw VideoFrameProcessingException("剪辑器引擎只出普通画面(SDR)")
        }
        return GvFrameProgram(frameConfig)
    }
}
