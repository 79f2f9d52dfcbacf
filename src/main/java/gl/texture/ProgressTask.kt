package gl.texture

import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import app.export3.GvExporter

/** While an export runs, polls the Transformer's progress and reports it as the "video" stage (kind 6). */
class ProgressTask(private val exporter: GvExporter, val kind: Int) : Runnable {
    private val holder = ProgressHolder()

    override fun run() {
        if (exporter.finished) return
        val transformer = exporter.transformer
        if (transformer != null && transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
            exporter.reportProgress(done = holder.progress * 10, stage = "video")
        }
        exporter.handler.postDelayed(this, 500)
    }
}
