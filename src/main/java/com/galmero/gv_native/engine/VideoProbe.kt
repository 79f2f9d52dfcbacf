/*
 * Immutable probe result for one media path, exposed in two forms. toMap gives an
 * insertion-ordered map with short keys such as w, h, ms and rot. toString names every field under
 * a GvProbe label.
 */
package com.galmero.gv_native.engine

// 视频探测结果
data class VideoProbe(
    val path: String, val width: Double, val height: Double, val durationMs: Int, val fps: Double,
    val hasAudio: Boolean, val hdr: Boolean, val hasVideo: Boolean, val transfer: String,
    val rotation: Int, val codec: String?, val bitrate: Long?, val created: Long?,
    val firstPtsMs: Double?, val gop: Int?, val aigc: Boolean,
    /** 色彩范围；未知时为 null，不写入映射 */
    val fullRange: Boolean?,
) {
    // 探测结果的键值映射（hasVideo 不在其中；fullRange 仅在已知时写入）。
    fun toMap(): LinkedHashMap<String, Any?> = linkedMapOf<String, Any?>(
        "path" to path, "w" to width, "h" to height, "ms" to durationMs, "fps" to fps,
        "audio" to hasAudio, "hdr" to hdr, "transfer" to transfer, "rot" to rotation,
        "codec" to codec, "bitrate" to bitrate, "created" to created,
        "firstPtsMs" to firstPtsMs, "gop" to gop, "aigc" to aigc,
    ).also { m -> fullRange?.let { m["fullRange"] = it } }

    /**
     * Unlike toMap, this prints every field, including the null ones; rot is the only shortened
     * name.
     */
    override fun toString() =
        "GvProbe(path=$path, width=$width, height=$height, durationMs=$durationMs, fps=$fps, hasAudio=$hasAudio, " +
            "hdr=$hdr, hasVideo=$hasVideo, transfer=$transfer, rot=$rotation, codec=$codec, bitrate=$bitrate, " +
            "created=$created, firstPtsMs=$firstPtsMs, gop=$gop, aigc=$aigc, fullRange=$fullRange)"
}
