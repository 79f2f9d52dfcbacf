package app.export3

import androidx.media3.common.VideoFrameProcessingException

/**
 * 逐帧合成器：取该帧绑定的各段画面，经 ShaderPrograms 各道处理、按 Presets 做转场、
 * 按 KeyframeInterpolator / LayerState / Motion 叠图层，画进 [fbo]。
 */
class GlSegmentRenderer(val source: FrameSource, val cache: TextureCache, val ownsTextures: Boolean) {
    @Throws(ExportError::class, VideoFrameProcessingException::class)
    fun renderTimed(frame: Int, fbo: Int): Unit = throw UnsupportedOperationException("not yet: export")

    /** 段 [segment] 离第 [position] 帧的距离（帧），解码器按它排序。 */
    fun distanceToSegment(segment: Int, position: Int): Int = throw UnsupportedOperationException("not yet: export")

    fun releaseAll(): Unit = throw UnsupportedOperationException("not yet: export")
}
