/*
 * Runs one of two plugin jobs, chosen by kind: pushing an event map to Dart's event sink, or
 * probing the device's encoders and answering a pending call. The probe runs on whichever thread
 * executes the task, and only the reply goes to the main handler.
 */
package com.galmero.gv_native

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import io.flutter.plugin.common.MethodChannel

/**
 * gv_native work for the plugin: kind 3 sends an event map to Dart (main thread), kind 5 answers
 * `capabilities` with what this device can encode.
 */
class GvNativeTask(private val kind: Int, private val plugin: GvNativePlugin, private val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // With no event sink set, the event is dropped; other kinds do nothing.
            3 -> plugin.eventSink?.success(arg)
            5 -> (arg as MethodChannel.Result).let { result ->
                val caps = capabilities()
                plugin.mainHandler.post { result.success(caps) }
            }
        }
    }

    /** Hardware/software video encoders by codec with their largest size and frame rate, plus HDR 10-bit support. */
    private fun capabilities(): Map<String, Any?> {
        val encoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { it.isEncoder }
        fun codec(mime: String): Map<String, Any?>? {
            // The first encoder that lists the MIME type, compared ignoring case, stands for that
            // codec. Null means none exists; otherwise the upper ends of its width, height and
            // frame-rate ranges are reported.
            val info = encoders.firstOrNull { c -> c.supportedTypes.any { it.equals(mime, true) } } ?: return null
            val video = info.getCapabilitiesForType(mime).videoCapabilities
            return mapOf(
                "encoder" to info.name,
                "maxWidth" to video?.supportedWidths?.upper,
                "maxHeight" to video?.supportedHeights?.upper,
                "maxFps" to video?.supportedFrameRates?.upper,
            )
        }
        val hevc = codec(MediaFormat.MIMETYPE_VIDEO_HEVC)
        // Every HEVC encoder is checked for Main10, not only the one reported under hevc.
        val hdr = encoders.any { c ->
            c.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, true) } &&
                c.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC).profileLevels
                    .any { it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 }
        }
        return mapOf(
            "sdk" to Build.VERSION.SDK_INT,
            "h264" to codec(MediaFormat.MIMETYPE_VIDEO_AVC),
            "hevc" to hevc,
            "hdr10" to hdr,
            "aac" to (encoders.any { c -> c.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_AUDIO_AAC, true) } }),
            "cores" to Runtime.getRuntime().availableProcessors(),
        )
    }
}
