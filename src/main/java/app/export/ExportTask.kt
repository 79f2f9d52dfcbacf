package app.export

import android.os.SystemClock
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.Transformer
import app.export3.AacAwareEncoderFactory
import app.export3.ComposeResult
import app.export3.GvExporter
import app.export3.ProgressReporter
import com.galmero.gv_native.engine.ExporterListener

/**
 * Back on the exporter's handler after composing: kind 10 starts the Transformer on the composed
 * result, kind 11 fails the export with the error.
 */
class ExportTask(private val kind: Int, private val exporter: GvExporter, private val payload: Any?) : Runnable {
    override fun run() {
        when (kind) {
            10 -> {
                val job = payload as ComposeResult
                exporter.job = job
                // A cancel while composing has already failed the export.
                if (exporter.finished) return job.frames.recycle()
                exporter.lastProgressTime = SystemClock.elapsedRealtime()
                job.frames.onFrameDrawn = ProgressReporter(exporter, job.frames.frameMap.frameCount())
                val ctx = exporter.context
                val transformer = Transformer.Builder(ctx)
                    .setEncoderFactory(AacAwareEncoderFactory(DefaultEncoderFactory.Builder(ctx).build()))
                    .addListener(ExporterListener(exporter))
                    .build()
                exporter.transformer = transformer
                transformer.start(job.composition, exporter.timeline.output.path)
            }
            else -> exporter.fail(payload as Throwable)
        }
    }
}
