/*
 * Runs off the main thread one of two batch jobs, chosen by kind, and posts the whole result list
 * back through host.mainHandler in a ChannelResultRunnable. Kind 0 probes each media path. A
 * failing path becomes an error map, so one bad file does not fail the batch. Any other kind
 * checks, for each request, whether some encoder on the device handles the codec, size and frame
 * rate. It answers ok, or gives a reason of codec, size or fps.
 */
package com.galmero.gv_native

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.MediaComposer
import io.flutter.plugin.common.MethodChannel

internal class CodecTask(
    private val items: List<*>,
    private val host: GvNativePlugin,
    private val result: MethodChannel.Result,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> { // probe
                @Suppress("UNCHECKED_CAST")
                val out = (items as List<String>).map { path ->
                    try {
                        MediaComposer.probeMedia(path).toMap()
                    } catch (e: Exception) {
                        // An ExportError supplies its own code and message. Other exceptions fall
                        // back to ASSET and their own message, then to a fixed text.
                        val pe = e as? ExportError
                        mapOf(
                            "path" to path,
                            "error" to true,
                            "code" to (pe?.code ?: "ASSET"),
                            "message" to (pe?.message ?: e.message ?: "素材打不开"),
                        )
                    }
                }
                host.mainHandler.post(ChannelResultRunnable(result, out, 2))
            }

            else -> { // hw
                // If listing codecs throws, the list is empty and every request is answered with
                // reason codec.
                val encoders = try {
                    MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { it.isEncoder }
                } catch (e: Exception) {
                    emptyList()
                }
                @Suppress("UNCHECKED_CAST")
                val res = (items as List<Map<String, Any?>>).map { req ->
                    val codec = req["codec"] as? String ?: "h264"
                    // Missing fields default to h264, 0x0 and 30 fps. Any codec other than hevc is
                    // checked as AVC.
                    val w = (req["w"] as? Number)?.toInt() ?: 0
                    val h = (req["h"] as? Number)?.toInt() ?: 0
                    val fps = (req["fps"] as? Number)?.toDouble() ?: 30.0
                    val mime = if (codec == "hevc") MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
                    val infos = encoders.filter { ci ->
                        ci.supportedTypes.any { it.equals(mime, true) }
                    }
                    when {
                        infos.isEmpty() -> mapOf("ok" to false, "reason" to "codec")
                        else -> {
                            var anySize = false
                            var anyFps = false
                            for (ci in infos) {
                                // An encoder without video capabilities for this type is skipped
                                // and sets neither flag.
                                val vc = ci.getCapabilitiesForType(mime).videoCapabilities ?: continue
                                // try both landscape and portrait orientation
                                val orientations = listOf(Pair(w, h), Pair(h, w))
                                // For example, 1080x1920 is tried both as 1080x1920 and as
                                // 1920x1080. Either one passing the size check sets anySize.
                                for ((ww, hh) in orientations) {
                                    val sizeOk = vc.isSizeSupported(ww, hh)
                                    if (!sizeOk) continue
                                    anySize = true
                                    var fpsOk = vc.areSizeAndRateSupported(ww, hh, fps)
                                    // On Q and later, an encoder that lists performance points is
                                    // judged by them instead of areSizeAndRateSupported. fps is
                                    // truncated, so 29.97 is checked as 29.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        val pps = vc.supportedPerformancePoints
                                        if (!pps.isNullOrEmpty()) {
                                            fpsOk = pps.any { it.covers(MediaCodecInfo.VideoCapabilities.PerformancePoint(ww, hh, fps.toInt())) }
                                        }
                                    }
                                    if (fpsOk) anyFps = true
                                }
                            }
                            when {
                                // Size is reported first. fps is only checked for sizes that fit,
                                // so anyFps can never be true without anySize.
                                !anySize -> mapOf("ok" to false, "reason" to "size")
                                !anyFps -> mapOf("ok" to false, "reason" to "fps")
                                else -> mapOf("ok" to true, "reason" to null)
                            }
                        }
                    }
                }
                host.mainHandler.post(ChannelResultRunnable(result, res, 1))
            }
        }
    }
}
