/*
 * Carries an export from composing to encoding: it records the composed job on the exporter,
 * reports progress per drawn frame, turns the plan's output options into encoder settings and
 * starts the Transformer, or fails the exporter.
 */
package app.export

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.os.SystemClock
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.galmero.gv_native.engine.AacAwareEncoderFactory
import com.galmero.gv_native.engine.ComposeResult
import com.galmero.gv_native.engine.GvExporter
import com.galmero.gv_native.engine.ProgressReporter
import com.galmero.gv_native.engine.ExporterListener

/**
 * Back on the exporter's handler after composing: kind 10 starts the Transformer on the composed
 * result with the plan's output codec, bitrate, GOP length and profile, kind 11 fails the export with the error.
 */
class ComposeDoneTask(private val kind: Int, private val exporter: GvExporter, private val payload: Any?) : Runnable {
    override fun run() {
        // Any kind other than 10 takes the failure branch, so the payload must then be a
        // Throwable.
        when (kind) {
            10 -> {
                val job = payload as ComposeResult
                // Stored before the finished check, so the exporter keeps the job even when it is
                // abandoned here.
                exporter.job = job
                // A cancel while composing has already failed the export.
                if (exporter.finished) { job.frames.recycle(); return }
                exporter.composedAt = SystemClock.elapsedRealtime()
                // Progress is measured against the frame count of the composed frame map.
                job.frames.onFrameDrawn = ProgressReporter(exporter, job.frames.frameMap.frameCount())
                val ctx = exporter.context
                val out = exporter.plan.output
                // Only "hevc" selects H.265; every other codec string gets H.264.
                val mime = if (out.codec == "hevc") MimeTypes.VIDEO_H265 else MimeTypes.VIDEO_H264
                val settings = VideoEncoderSettings.Builder().setiFrameIntervalSeconds(out.gopSec.toFloat())
                // A bitrate of 0 or less leaves the choice to the encoder's default.
                if (out.bitrate > 0) settings.setBitrate(out.bitrate)
                // The key joins MIME type and profile name, e.g. codec "h264" and profile "high"
                // look up "video/avc/high"; any other pair sets neither profile nor level.
                PROFILES["$mime/${out.profile}"]?.let { profile ->
                    // As media3 asks: the highest level the device's encoders give for that profile.
                    val level = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                        .filter { it.isEncoder && mime in it.supportedTypes }
                        .flatMap { info -> info.getCapabilitiesForType(mime).profileLevels.filter { it.profile == profile } }
                        .maxOfOrNull { it.level } ?: VideoEncoderSettings.NO_VALUE
                    settings.setEncodingProfileLevel(profile, level)
                }
                val transformer = Transformer.Builder(ctx)
                    .setVideoMimeType(mime)
                    .setEncoderFactory(AacAwareEncoderFactory(DefaultEncoderFactory.Builder(ctx).setRequestedVideoEncoderSettings(settings.build()).build()))
                    .addListener(ExporterListener(exporter))
                    .build()
                // Stored before start so the exporter holds the running transformer.
                exporter.transformer = transformer
                transformer.start(job.composition, out.path)
            }
            else -> exporter.fail(payload as Throwable)
        }
    }

    private companion object {
        val PROFILES = mapOf(
            "${MimeTypes.VIDEO_H264}/baseline" to CodecProfileLevel.AVCProfileBaseline,
            "${MimeTypes.VIDEO_H264}/main" to CodecProfileLevel.AVCProfileMain,
            "${MimeTypes.VIDEO_H264}/high" to CodecProfileLevel.AVCProfileHigh,
            "${MimeTypes.VIDEO_H265}/main" to CodecProfileLevel.HEVCProfileMain,
            "${MimeTypes.VIDEO_H265}/main10" to CodecProfileLevel.HEVCProfileMain10,
        )
    }
}
